/*
 * Holds the fixed codes and string keys of the com.bravelio.core package: integer ids for response
 * and async messages, sensor types with matching bit masks and two name lookup tables, toy kinds
 * and connection states, notification names, the letters, argument keys and names of a text
 * message format checked by SISTR.VALIDATION, and band mode names. The only work done at run time
 * is filling the two lookup tables in SENSOR, once, when SENSOR is first initialized. Members
 * without public can be read only from inside com.bravelio.core, so changing a modifier changes
 * what outside code can compile against.
 */
package com.bravelio.core;

import android.util.SparseArray;

import java.util.HashMap;

public final class Constants {
    /**
     * Private so the holder is never instantiated; every member is static.
     */
    private Constants() { }

    public static final class MESSAGE {

        /**
         * Package-private, so these response codes are usable only within com.bravelio.core. The
         * eight values cover 0 through 7 with each used once, although they are not declared in
         * numeric order; a new code needs an unused number to stay distinguishable.
         */
        static final class RESPONSE {

            static final int SET_PLAY_MODE = 0;
            static final int ENABLE_SYSTEM_MODE_CHANGED_NOTIFICATION = 5;
            static final int ENABLE_GESTURE_EVENT_NOTIFICATION = 6;
            static final int ENABLE_PEER_CONNECTION_EVENT_NOTIFICATION = 7;

            static final int SYSTEM_MODE_CHANGED = 2;
            static final int USER_INPUT_GESTURE_EVENT = 4;
            static final int PEER_CONNECTION_EVENT = 3;

            static final int SENSOR = 1;
        }

        /**
         * Codes 0 to 3, one per async message kind; SENSOR alone stays package-private, while the
         * other three and the argument keys below are public.
         */
        public static final class ASYNC {

            static final int SENSOR = 0;
            public static final int SYSTEM_MODE_UPDATE = 1;
            public static final int GESTURE_EVENT = 2;
            public static final int PEER_CONNECTION_EVENT = 3;

            /**
             * Keys for reading the arguments of each public async kind. The mode update and the
             * peer connection event share the strings "new" and "previous", so a key only has
             * meaning together with the async code it arrived with.
             */
            public static final class ARGUMENT {

                public static final class SYSTEM_MODE_UPDATE {

                    public static final String NEW_MODE = "new";
                    public static final String PREVIOUS_MODE = "previous";
                }

                public static final class PEER_CONNECTION_EVENT {

                    public static final String PEER_NAME = "peername";
                    public static final String NEW_STATE = "new";
                    public static final String PREVIOUS_STATE = "previous";
                }

                public static final class GESTURE_EVENT {

                    public static final String TYPE = "type";
                }
            }
        }
    }

    public static final class SENSOR {

        /**
         * Package-private defaults read only from inside com.bravelio.core; DEFALT_ROUND keeps its
         * spelling, so a rename must update every reference to it.
         */
        static final int DEFAULT_UPDATE_INTERVAL = 250;
        static final int DEFALT_ROUND = 2;
        static final int DEFAULT_COUNT = 0;

        /**
         * Sensor type ids run from 1 to 10, with NONE as 0. Each id has a bit in CONTROL_MASK and
         * an entry in both lookup tables below, so adding a type means updating all three places.
         */
        public static final class TYPE {

            public static final int NONE = 0;
            public static final int GESTURE_ACCELERATION = 1;
            public static final int GESTURE_GYRO = 2;
            public static final int QUATERNION = 3;
            public static final int BASIC_IMU = 4;
            public static final int IMU_EULER = 5;
            public static final int ACCELEROMETER = 6;
            public static final int GYRO = 7;
            public static final int ACCELEROMETER_MAGNITUDE = 8;
            public static final int PALM_DRIVE_YAW = 9;
            public static final int PALM_DRIVE_SPEED = 10;
        }

        /**
         * Each mask is 1 shifted left by the matching TYPE id minus one: GYRO is type 7, so its
         * mask is 1 << 6 = 64, and PALM_DRIVE_SPEED is type 10, giving 1 << 9 = 512. Masks combine
         * with OR; all ten together give 1023, and NONE is 0 here as in TYPE.
         */
        final static class CONTROL_MASK {

            static final int NONE = 0;
            static final int GESTURE_ACCELERATION = (1 << 0);
            static final int GESTURE_GYRO = (1 << 1);
            static final int QUATERNION = (1 << 2);
            static final int BASIC_IMU = (1 << 3);
            static final int IMU_EULER = (1 << 4);
            static final int ACCELEROMETER = (1 << 5);
            static final int GYRO = (1 << 6);
            static final int ACCELEROMETER_MAGNITUDE = (1 << 7);
            static final int PALM_DRIVE_YAW = (1 << 8);
            static final int PALM_DRIVE_SPEED = (1 << 9);
        }

        /**
         * Maps each TYPE id to its short name. NONE has no entry, so looking up 0 gets null from
         * SparseArray.get. The double-brace initializer builds an anonymous SparseArray subclass
         * whose instance block makes the ten put calls.
         */
        final static SparseArray<String> NAMES_BY_TYPE;
        static {
            NAMES_BY_TYPE = new SparseArray<String>() {
                {
                    put(TYPE.GESTURE_ACCELERATION, "gestAccel");
                    put(TYPE.GESTURE_GYRO, "gestGyro");
                    put(TYPE.QUATERNION, "orientQuat");
                    put(TYPE.BASIC_IMU, "basicIMU");
                    put(TYPE.IMU_EULER, "imuEuler");
                    put(TYPE.ACCELEROMETER, "accel");
                    put(TYPE.GYRO, "gyro");
                    put(TYPE.ACCELEROMETER_MAGNITUDE, "accelMag");
                    put(TYPE.PALM_DRIVE_YAW, "rollYaw");
                    put(TYPE.PALM_DRIVE_SPEED, "rollSpeed");
                }
            };
        }

        /**
         * Inverse of NAMES_BY_TYPE, for example "gyro" to 7. It reads NAMES_BY_TYPE while being
         * built, so this static block must stay below the one above: static initializers run in
         * textual order, and moving it up would dereference a null NAMES_BY_TYPE and fail class
         * initialization. The ten names are distinct, so no put overwrites an earlier one.
         */
        final static HashMap<String, Integer> TYPES_BY_NAME;
        static {
            TYPES_BY_NAME = new HashMap<String, Integer>() {
                {
                    put(NAMES_BY_TYPE.get(TYPE.GESTURE_ACCELERATION), TYPE.GESTURE_ACCELERATION);
                    put(NAMES_BY_TYPE.get(TYPE.GESTURE_GYRO), TYPE.GESTURE_GYRO);
                    put(NAMES_BY_TYPE.get(TYPE.QUATERNION), TYPE.QUATERNION);
                    put(NAMES_BY_TYPE.get(TYPE.BASIC_IMU), TYPE.BASIC_IMU);
                    put(NAMES_BY_TYPE.get(TYPE.IMU_EULER), TYPE.IMU_EULER);
                    put(NAMES_BY_TYPE.get(TYPE.ACCELEROMETER), TYPE.ACCELEROMETER);
                    put(NAMES_BY_TYPE.get(TYPE.GYRO), TYPE.GYRO);
                    put(NAMES_BY_TYPE.get(TYPE.ACCELEROMETER_MAGNITUDE), TYPE.ACCELEROMETER_MAGNITUDE);
                    put(NAMES_BY_TYPE.get(TYPE.PALM_DRIVE_YAW), TYPE.PALM_DRIVE_YAW);
                    put(NAMES_BY_TYPE.get(TYPE.PALM_DRIVE_SPEED), TYPE.PALM_DRIVE_SPEED);
                }
            };
        }
    }

    /**
     * Package-private toy kinds and connection states, each numbered from 0, with UNKNOWN and
     * DISCONNECTED as the zero values.
     */
    final static class TOY {

        final static class TYPE {

            final static int UNKNOWN = 0;
            final static int BB8 = 1;
            final static int FORCE_BAND = 2;
            final static int LMQ = 3;
        }

        final static class STATE {

            final static int DISCONNECTED = 0;
            final static int CONNECTING = 1;
            final static int CONNECTED = 2;
            final static int FAILED_CONNECT = 3;
            final static int DISCONNECTING = 4;
            final static int MAIN_APP_CORRUPT = 5;
            final static int FAILED_CONNECTION_IN_CHARGER = 6;
        }
    }

    public static final class NOTIFICATION {

        /**
         * Only the async notification name is public; the response one is visible only inside
         * com.bravelio.core.
         */
        static final String TOY_DID_RECEIVE_RESPONSE = "toydidreceiveresponsenotification";
        public static final String TOY_DID_RECEIVE_ASYNC = "toydidreceiveasyncnotification";
    }

    final static class SISTR {

        /**
         * Accepts one ASCII letter, a colon and at least one more character, optionally ending in
         * a parenthesised list of pairs written key=value; with no ';' or '=' inside a key or
         * value. For example "c:sleep" and "c:sensor(interval=250;)" match, while "c:" (nothing
         * after the colon) and "cc:sleep" (two letters before it) do not.
         */
        final static String VALIDATION = "^[a-zA-Z]:.+([(]([^;=]+=[^;=]+;)*[)]){0,1}$";

        final static class TYPE {

            /**
             * Each kind is a single lowercase letter, which fits the one letter VALIDATION allows
             * before the colon.
             */
            final static char RESPONSE = 'r';
            final static char ASYNC = 'a';
            final static char COMMAND = 'c';
            final static char BRIDGE = 'b';
            final static char FIRMWARE = 'f';
            final static char SHELL = 's';
        }

        final static class VALUE {

            final static class FILTER {

                final static String ANYTHING = "anything";
                final static String NAME_PREFIXES = "prefix";
                final static String PROXIMITY = "proximity";
            }
        }

        final static class ARGUMENT {

            final static String VALUE = "value";
            final static String SENSOR_INTERVAL = "interval";
            final static String SENSOR_REQUEST = "req";
            final static String STATE = "state";
            final static String TYPE = "type";
            final static String NAME = "name";
            final static String ID = "id";
            final static String MODE = "mode";
            final static String DISCOVERY_STRING = "ds";
            final static String SENSOR_COUNT = "count";
            final static String FILE_PATH = "filepath";
            /**
             * Same string as NAME, so a lookup keyed by string cannot tell these two apart.
             */
            final static String FILTER_NAME = "name";
            final static String FILTER_PREFIXES = "prefixes";
            final static String FILTER_THRESHOLD = "threshold";
            final static String SPEED = "speed";
            final static String ENABLE = "enable";
            final static String DISABLE = "disable";
            final static String MAC_ADDRESS = "mac";
        }

        final static class NAME {

            final static String SENSOR = "sensor";

            final static String RAW_MOTOR = "rawmotor";

            final static String RAW = "raw";
            final static String TOY_COMMANDS = "toycommands";
            final static String ANIMATE_EYES = "animateeyes";
            final static String ANIMATE_MOUTH = "animatemouth";
            final static String ANIMATION_SUSPENSION = "animatesuspension";

            final static String START = "start";
            final static String SLEEP = "sleep";
            final static String RESET = "reset";
            final static String STOP = "stop";
            final static String INTERRUPT = "interrupt";
            final static String CREATE = "create";
            final static String DESTROY = "destroy";

            final static String SET_PLAY_MODE = "setplaymode";

            final static String LOOK_FOR_TOYS = "lookfortoys";
            final static String STOP_LOOKING_FOR_TOYS = "stoplookfortoys";
            /**
             * The string value does not always follow the constant name, as here and in
             * ENABLE_SYSTEM_MODE_CHANGED_NOTIFICATION, so search by the string value when tracing
             * a message.
             */
            final static String CONNECT = "connecttoyds";
            final static String DISCONNECT = "disconnecttoy";

            final static String GET_IDENTIFIER_FROM_DISCOVERY_STRING = "getidds";
            final static String GET_NAME_FROM_DISCOVERY_STRING = "getnameds";
            final static String GET_TYPE_FROM_DISCOVERY_STRING = "gettypeds";
            final static String GET_RSSI_FROM_DISCOVERY_STRING = "getrssids";

            final static String SET_LOGS = "setlogs";
            final static String SET_COMMAND_QUEUE = "setapicommandqueue";
            final static String PUMP = "messagepump";

            final static String TOY_FOUND = "toyfound";
            final static String TOY_CHANGED_STATE = "toychangedstate";
            final static String CLASSIC_TOY_FOUND = "btscanfound";

            final static String PEER_CONNECTION_EVENT = "peerconnectionevent";

            final static String SYSTEM_MODE_CHANGED = "systemmodechanged";
            final static String USER_INPUT_GESTURE_EVENT = "userinputgestureevent";
            final static String ENABLE_PEER_CONNECTION_EVENT_NOTIFICATION = "enablepeerconnectioneventnotification";
            final static String ENABLE_SYSTEM_MODE_CHANGED_NOTIFICATION = "enableplaymodeupdatenotification";
            final static String ENABLE_GESTURE_EVENT_NOTIFICATION = "enablegestureeventnotification";

            final static String FIRMWARE_UPDATE = "firmwareupdate";
            final static String FIRMWARE_STATE = "firmwarestate";
            final static String FIRMWARE_STATUS = "firmwarestatus";
            final static String FIRMWARE_PROGRESS = "firmwareprogress";
            final static String FIRMWARE_GET_VERSION = "fwgetversmainapp";

            final static String GET_MAX_SPEED = "getmaxspeed";
            final static String SET_MAX_SPEED = "setmaxspeed";
            final static String GET_USER_PROFILE = "getuserprofile";
            final static String SET_USER_PROFILE = "setuserprofile";
            final static String EXECUTE_ANIMATION_PROFILE = "execanimationprofile";

            final static String LOOK_FOR_CLASSIC_TOYS = "btscanstart";
            final static String STOP_LOOKING_FOR_CLASSIC_TOYS = "btscanstop";

            final static String SET_ACKERMAN_STEERING_PARAMETERS = "setackermannsteeringparameters";

            final static String SET_FILTER = "settoyfilter";

            final static String CANCEL = "cancel";
        }
    }

    public static final class DEFAULT {

        /**
         * Public, so code outside com.bravelio.core can read this default threshold of -50.
         */
        public static final int PROXIMITY_THRESHOLD = -50;
    }

    /**
     * Unlike the other holders, FORCEBAND and its MODE class are not final; the eleven mode
     * strings are all distinct, so each maps to exactly one mode.
     */
    public static class FORCEBAND {

        /**
         * Only COMBAT_TRAINING, IDLE, FORCE_DRIVING and FORCE_AWARENESS are visible outside
         * com.bravelio.core.
         */
        public static class MODE {

            static final String INITIALIZING = "initializing";
            static final String FACTORY_TEST = "factorytest";
            static final String YAW_FOLLOWING = "yawfollowing";
            static final String MOCK_SLEEP = "mocksleep";

            static final String LIFE_TEST = "lifetest";
            static final String AIMING = "aiming";
            public static final String COMBAT_TRAINING = "combattraining";
            static final String PUPPETEERING = "puppeteering";

            public static final String IDLE = "idle";
            public static final String FORCE_DRIVING = "forcedriving";
            public static final String FORCE_AWARENESS = "forceawareness";
        }
    }
}
