package com.talmefen.tvatap2plib;

public final class R {
    // Non-instantiable
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public final static int ic_launcher = 2131099826;
    }

    public static final class string {
        private string() {
        }

        /** Name of the library, should be translated. */
        public final static int lib_name = 2131427411;
    }

    public static final class style {
        private style() {
        }

        public final static int AppBaseTheme = 2131492869;
        public final static int AppTheme = 2131492870;
    }
}
