package de.zenretro;


public final class R {
    public static final class attr {
        public static final int buttonBarButtonStyle=0x7f010001;
        public static final int buttonBarStyle=0x7f010000;
    }
    public static final class color {
        public static final int black=0x7f040001;
        public static final int black_overlay=0x7f040000;
        public static final int blue=0x7f040003;
        public static final int white=0x7f040002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int backdround=0x7f020000;
        public static final int ic_action_noads=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int ic_launcher_sketchit=0x7f020003;
        public static final int ic_no_ads=0x7f020004;
        public static final int ic_noads=0x7f020005;
        public static final int ic_wallsarelava=0x7f020006;
        public static final int noads=0x7f020007;
        public static final int sketchit_icon=0x7f020008;
    }
    public static final class id {
        public static final int action_settings=0x7f090005;
        public static final int beenden=0x7f090006;
        public static final int checkBox1=0x7f090002;
        public static final int checkBox2=0x7f090003;
        public static final int checkBox3=0x7f090004;
        public static final int startButton=0x7f090000;
        public static final int stopButton=0x7f090001;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int dialog=0x7f080000;
        public static final int main=0x7f080001;
        public static final int unlock_screen=0x7f080002;
        public static final int wtdstarted=0x7f080003;
    }
    public static final class string {
        public static final int ATS=0x7f060006;
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int close=0x7f06000e;
        public static final int closeEN=0x7f06000f;
        public static final int hello_world=0x7f060013;
        public static final int label=0x7f060005;
        public static final int playMusic=0x7f060010;
        public static final int playMusicEN=0x7f060011;
        public static final int silence=0x7f060008;
        public static final int silenceEN=0x7f06000a;
        public static final int start=0x7f060002;
        public static final int startEN=0x7f06000b;
        public static final int stop=0x7f060003;
        public static final int stopEN=0x7f06000c;
        public static final int takeOn=0x7f060004;
        public static final int takeOnEN=0x7f06000d;
        public static final int takecall=0x7f060007;
        public static final int takecallEN=0x7f060009;
        public static final int title_activity_dialog=0x7f060012;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int ButtonBar=0x7f070003;
        public static final int ButtonBarButton=0x7f070004;
        public static final int FullscreenActionBarStyle=0x7f070005;
        public static final int FullscreenTheme=0x7f070002;
    }
    public static final class styleable {
        public static final int[] ButtonBarContainerTheme = {
            0x7f010000, 0x7f010001
        };
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_buttonBarStyle = 0;
    };
}
