package com.evrario.pitchplay;

/**
 * Centralized resource constants for the PitchPlay application.
 * This file consolidates IDs for drawables, strings, and other resources 
 * typically found in the generated R.java file.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f060021;
        public static int white = 0x7f060069;
        public static int purple_200 = 0x7f060054;
        public static int purple_500 = 0x7f060055;
        public static int purple_700 = 0x7f060056;
        public static int teal_200 = 0x7f060063;
        public static int teal_700 = 0x7f060064;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_auto_artwork = 0x7f0800a9;
        public static int ic_launcher_background = 0x7f0800b0;
        public static int ic_launcher_foreground = 0x7f0800b1;
        public static int ic_launcher_full = 0x7f0800b2;
        public static int ic_pitch_down_chevron = 0x7f0800b3;
        public static int ic_pitch_up_chevron = 0x7f0800b4;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class raw {
        private raw() {}
        public static int metronome_accent = 0x7f100000;
        public static int metronome_click = 0x7f100001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001e;
        public static int common_close = 0x7f11001f;
        public static int about_title = 0x7f110020;
        public static int about_version = 0x7f110021;
        public static int about_credit = 0x7f110022;
        public static int about_open_source = 0x7f110023;
        public static int about_repo_url = 0x7f110024;
    }

    public static final class style {
        private style() {}
        public static int Theme_PitchPlay = 0x7f120133;
    }

    public static final class xml {
        private xml() {}
        public static int automotive_app_desc = 0x7f140000;
        public static int backup_rules = 0x7f140001;
        public static int data_extraction_rules = 0x7f140002;
        public static int file_provider_paths = 0x7f140003;
    }
}
