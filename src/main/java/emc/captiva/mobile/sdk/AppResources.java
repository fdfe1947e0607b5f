/*
 * Groups int resource ids into nested holder classes by kind, each with a private constructor so
 * none can be instantiated. ViewIds and StyleRes.quadrilateralCrop define no numbers of their own;
 * they refer to IdRes and LayoutRes constants, so editing one of those values changes the alias
 * with it. Every field is a static final int set from a constant expression, so Java copies the
 * values into the classes that read them, and those classes must be recompiled when a value
 * changes.
 */
package emc.captiva.mobile.sdk;

/**
 * This class contains resource ids used in the application.
 */
public final class AppResources {
    private AppResources() {
    }

    /**
     * Raw view ids; ViewIds refers to idD, idE, idF, idG, idM, idN and idQ from this set.
     */
    public static final class IdRes {
        private IdRes() {
        }

        public static final int idA = 2131165194;
        public static final int idB = 2131165196;
        public static final int idC = 2131165197;
        public static final int idD = 2131165198;
        public static final int idE = 2131165202;
        public static final int idF = 2131165203;
        public static final int idG = 2131165206;
        public static final int idH = 2131165207;
        public static final int idI = 2131165404;
        public static final int idJ = 2131165405;
        public static final int idK = 2131165406;
        public static final int idL = 2131165407;
        public static final int idM = 2131165408;
        public static final int idN = 2131165409;
        public static final int idO = 2131165410;
        public static final int idP = 2131165411;
        public static final int idQ = 2131165514;
    }

    public static final class LayoutRes {
        private LayoutRes() {
        }

        public static final int layoutA = 2131492864;
        public static final int layoutB = 2131492865;
        public static final int layoutC = 2131492923;
    }

    /**
     * Holds one literal style id plus an alias whose value equals LayoutRes.layoutC.
     */
    public static final class StyleRes {
        private StyleRes() {
        }

        public static final int styleA = 2131296287;
        /** The crop screen's layout. */
        public static final int quadrilateralCrop = LayoutRes.layoutC;
    }

    /**
     * The ids of the views this SDK sets or looks up, among the IdRes values above.
     */
    public static final class ViewIds {
        private ViewIds() {
        }

        /**
         * Each constant equals the IdRes entry it names, so a lookup by either id finds the same
         * view.
         */
        public static final int buttonBar = IdRes.idD;
        public static final int cameraButton = IdRes.idE;
        public static final int cropImage = IdRes.idF;
        public static final int cropView = IdRes.idG;
        public static final int overlay = IdRes.idM;
        public static final int progressBar = IdRes.idN;
        public static final int spacer = IdRes.idQ;
    }

    public static final class ColorRes {
        private ColorRes() {
        }

        public static final int colorIdA = 2131099751;
        public static final int colorIdB = 2131099864;
        public static final int colorIdC = 2131099865;
        public static final int colorIdD = 2131099866;
        public static final int colorIdE = 2131099867;
        public static final int colorIdF = 2131099868;
        public static final int colorIdG = 2131099869;
        public static final int colorIdH = 2131099870;
        public static final int colorIdI = 2131099871;
        public static final int colorIdJ = 2131099875;
        public static final int colorIdK = 2131099876;
    }
}
