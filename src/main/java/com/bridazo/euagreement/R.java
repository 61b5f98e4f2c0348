package com.bridazo.euagreement;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static final int okno_uea = 0x7f080010;
    }

    public static final class id {
        private id() {}
        public static final int button2 = 0x7f060008;
        public static final int ll1 = 0x7f060015;
        public static final int ll2 = 0x7f060016;
        public static final int rl1 = 0x7f06001f;
        public static final int scrollView1 = 0x7f060020;
        public static final int textView1 = 0x7f060026;
        public static final int textView2 = 0x7f060027;
        public static final int textView3 = 0x7f060028;
    }

    public static final class string {
        private string() {}
        public static final int accept = 0x7f0a0000;
        public static final int app_name = 0x7f0a0001;
        public static final int dopisek = 0x7f0a0003;
        public static final int info_eua = 0x7f0a0005;
        public static final int info_eua2 = 0x7f0a0006;
    }

    public static final class dimen {
        private dimen() {}
        public static final int eu_margin_horizontal = 0x7f040005;
        public static final int eu_margin_vertical = 0x7f040006;
        public static final int eu_padding_vertical = 0x7f040007;
    }

    public static final class style {
        private style() {}
        public static final int EUA_THEME = 0x7f0b0001;
        public static final int eu_text_margin_margin_top = 0x7f0b0012;
        public static final int eu_text_margins_pads = 0x7f0b0013;
        public static final int eu_text_margins_padsVert = 0x7f0b0014;
    }
}
