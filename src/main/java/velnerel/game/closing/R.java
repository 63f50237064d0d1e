package velnerel.game.closing;

public final class R {
    public static final class attr {
        public static final int metaButtonBarButtonStyle=0x7f020011;
        public static final int metaButtonBarStyle=0x7f020012;
        private attr(){}
    }
    public static final class color {
        public static final int black_overlay=0x7f040000;
        private color(){}
    }
    public static final class drawable {
        public static final int box=0x7f060002;
        public static final int box_pressed=0x7f060003;
        public static final int btnbox=0x7f060004;
        public static final int cloud_download=0x7f060005;
        public static final int cloud_upload=0x7f060006;
        public static final int icon_card_sam=0x7f060021;
        public static final int icon_mahjong=0x7f060022;
        public static final int icon_mc=0x7f060023;
        public static final int icon_puzzle=0x7f060024;
        public static final int icon_reversi=0x7f060025;
        public static final int icon_speed=0x7f060026;
        public static final int icon_spot=0x7f060027;
        public static final int icon_taxi2=0x7f060028;
        public static final int icon_td=0x7f060029;
        public static final int icon_tkg=0x7f06002a;
        public static final int icon_wcc=0x7f06002b;
        public static final int icon_zombie=0x7f06002c;
        private drawable(){}
    }
    public static final class id {
        public static final int Cancel=0x7f070000;
        public static final int OK=0x7f070001;
        public static final int app1=0x7f07000a;
        public static final int app2=0x7f07000b;
        public static final int app3=0x7f07000c;
        public static final int app4=0x7f07000d;
        public static final int app5=0x7f07000e;
        public static final int app6=0x7f07000f;
        public static final int app7=0x7f070010;
        public static final int app8=0x7f070011;
        public static final int app9=0x7f070012;
        public static final int body=0x7f070016;
        public static final int fullscreen_content_controls=0x7f07001f;
        private id(){}
    }
    public static final class layout {
        public static final int ms_quit_dialog=0x7f090002;
        private layout(){}
    }
    public static final class string {
        public static final int InAppResult0=0x7f0c0008;
        public static final int InAppResult1=0x7f0c0009;
        public static final int InAppResult2=0x7f0c000a;
        public static final int InAppResult3=0x7f0c000b;
        public static final int InAppResult4=0x7f0c000c;
        public static final int Quit=0x7f0c0017;
        public static final int Review=0x7f0c001c;
        public static final int Update=0x7f0c0021;
        public static final int UpdateForce=0x7f0c0022;
        public static final int Update_Later=0x7f0c0023;
        public static final int Update_Now=0x7f0c0024;
        public static final int mcl_Quit=0x7f0c004d;
        public static final int mcl_Resume=0x7f0c004e;
        private string(){}
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0d0000;
        public static final int AppTheme=0x7f0d0001;
        public static final int ButtonBar=0x7f0d0002;
        public static final int ButtonBarButton=0x7f0d0003;
        public static final int FullscreenActionBarStyle=0x7f0d0004;
        public static final int FullscreenTheme=0x7f0d0005;
        public static final int QuitTheme=0x7f0d0006;
        public static final int TransparentDialog=0x7f0d0012;
        private style(){}
    }
    public static final class styleable {
        public static final int[] ButtonBarContainerTheme={
            0x7f020011, 0x7f020012
        };
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle=0;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle=1;
        private styleable(){}
    }
    private R(){};
}
