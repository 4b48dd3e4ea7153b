package com.gardetia.club_launcher;

public final class R {
    public static final class drawable {
        public static final int startlogo=0x7f020001;
        public static final int update1=0x7f020002;
        public static final int update2=0x7f020003;
        public static final int update3=0x7f020004;
        public static final int update4=0x7f020005;
        public static final int update5=0x7f020006;
        public static final int update6=0x7f020007;
        public static final int update7=0x7f020008;
        public static final int update8=0x7f020009;
        public static final int update_bg=0x7f02000a;
        public static final int update_logo=0x7f02000b;
        public static final int update_logo2=0x7f02000c;
        public static final int update_progress=0x7f02000d;
        public static final int update_progress_bg=0x7f02000e;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int splash=0x7f030001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class id {
        public static final int UpdateView=0x7f090001;
        public static final int action_settings=0x7f090002;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int hello_world=0x7f060002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class xml {
        public static final int systeminfo=0x7f040000;
    }
}
