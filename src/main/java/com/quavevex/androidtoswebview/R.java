package com.quavevex.androidtoswebview;

/**
 * Wrapper class for all resources associated with Android manifest
 */
public final class R {
    private R() {
    }

    /**
     * Colors in the app
     */
    public static final class color {
        private color() {

        }

        public static final int ripple_material_light = 2130837517;
        public static final int secondary_text_default_material_light = 2130837518;
    }

    /**
     * Dimensions in the app
     */
    public static final class dimen {
        private dimen() {
        }

        public static final int activity_horizontal_margin = 2130903040;
        public static final int activity_vertical_margin = 2130903041;
    }

    /**
     * IDs in the app
     */
    public static final class id {
        private id() {
        }

        public static final int end = 2131034165;
        public static final int icon = 2131034170;
        public static final int none = 2131034179;
        public static final int normal = 2131034180;
        public static final int progressBar = 2131034184;
        public static final int title = 2131034201;
    }

    /**
     * Layouts in the app
     */
    public static final class layout {
        private layout() {
        }

        public static final int activity_web_view = 2131165184;
    }

    /**
     * Menus in the app
     */
    public static final class menu {
        private menu() {
        }

        public static final int menu_web_view = 2131230720;
    }

    /**
     * Strings in the app
     */
    public static final class string {
        private string() {
        }

        public static final int action_settings = 2131361792;
        public static final int app_name = 2131361793;
        public static final int dismiss_title = 2131361815;
    }
}
