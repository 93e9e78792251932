package com.qualevik.common;

/**
 * This class contains the constants for resources
 */
public final class R {

    private R() {
    }

    public static final class color {
        
        private color() {
        }

        public static final int black = 0x7f06001f;
        public static final int dxc_yellow = 0x7f060073;

        public static final int white  = 0x7f0600ea;

        public static final int translucent  = 0x7f0600e1;
        public static final int transparent = 0x7f0600e2;
        public static final int tx_cancel_button_text = 0x7f0600e6;


        public static final int colorAccent=0x7f06003f;
        public static final int colorPrimary=0x7f060041;
        public static final int colorPrimaryDark=0x7f060042;


        public static final int passport_blue=0x7f0600b5;

        public static final int passport_light_grey=0x7f0600b8;
        public static final int passport_dark_grey=0x7f0600b6;




        public static final int passport_red = 0x7f0600b9;

        public static final int passport_red_dark = 0x7f0600ba;
        public static final int passport_red_translucent = 0x7f0600bb;

        public static final int passport_disabled_grey = 0x7f0600b7;


        public static final int passport_yellow = 0x7f0600bc;

        public static final int passport_yellow_selected = 0x7f0600bd;

    }


    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f110048;


    }

    public static final class drawable {

        private drawable() {
        }


        public static final int passport_button = 0x7f080120;



    }
}
