package com.raltarel.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int codex_accent     = 2131099695;
        public static int codex_accent_hi  = 2131099696;
        public static int codex_yellow     = 2131099704;
        public static int codex_yellow_hi  = 2131099705;
        public static int codex_gold       = 2131099699;
        public static int codex_bg         = 2131099697;
        public static int codex_bg_deep    = 2131099698;
        public static int codex_text       = 2131099703;
        public static int codex_muted      = 2131099700;
        public static int codex_splash_start = 2131099702;
        public static int codex_splash_end   = 2131099701;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash_bg          = 2131231068;
        public static int splash_logo        = 2131231069;
        public static int login_card_bg      = 2131230984;
        public static int osd_top_grad       = 2131231064;
        public static int osd_bottom_grad    = 2131231059;
        public static int osd_menu_bg        = 2131231062;
        public static int osd_q_panel        = 2131231063;
        public static int osd_chip           = 2131231060;
        public static int osd_chip_on        = 2131231061;
        public static int cat_chip           = 2131230849;
        public static int channel_card       = 2131230850;
        public static int logo_ring          = 2131230985;
        public static int sphere_rim         = 2131231066;
        public static int sphere_shade       = 2131231067;
        public static int shine_streak       = 2131231065;
        public static int ic_osd_guide       = 2131230980;
        public static int ic_osd_quality     = 2131230982;
        public static int ic_osd_hist        = 2131230981;
        public static int ic_osd_exit        = 2131230978;
        public static int ic_osd_fit         = 2131230979;
    }

    public static final class id {
        private id() {}
        // Main / chrome
        public static int webView = 2131362430;
        public static int offline = 2131362213;
        public static int tamper = 2131362374;
        public static int btnRetry = 2131361910;
        public static int splashLogo = 2131362331;
        public static int nativePlayer = 2131362190;
        public static int planWatermark = 2131362261;

        // Login
        public static int inputUser = 2131362106;
        public static int inputPass = 2131362105;
        public static int btnLogin  = 2131361906;
        public static int progress  = 2131362268;
        public static int errorBox  = 2131362002;

        // Home / playlist
        public static int userLabel = 2131362417;
        public static int btnLogout = 2131361907;
        public static int categoryList = 2131361918;
        public static int channelGrid = 2131361929;
        public static int empty = 2131361995;

        // Player / OSD
        public static int playerView = 2131362263;
        public static int btnBack = 2131361900;
        public static int osdTitle = 2131362244;
        public static int status = 2131362350;
        public static int loading = 2131362125;

        public static int sphereShade = 2131362327;
        public static int sphereRim = 2131362326;

        public static int osdOverlay = 2131362242;
        public static int osdRoot = 2131362243;
        public static int osdChannel = 2131362237;
        public static int osdTop = 2131362245;
        public static int osdBottom = 2131362235;
        public static int osdCat = 2131362236;
        public static int osdLiveBadge = 2131362240;
        public static int osdClock = 2131362238;
        public static int osdMeta = 2131362241;
        public static int osdDismiss = 2131362239;
        public static int osdActions = 2131362234;
        public static int btnGuide = 2131361904;
        public static int btnQuality = 2131361908;
        public static int qualityPanel = 2131362272;
        public static int qualityList = 2131362271;
        public static int btnHist = 2131361905;
        public static int btnExit = 2131361901;
        public static int btnFit = 2131361902;
        public static int chName = 2131361924;
        public static int chNum = 2131361925;
        public static int catLabel = 2131361917;
        public static int btnQualityLabel = 2131361909;
        public static int btnFitLabel = 2131361903;
        public static int logoWrap = 2131362127;
        public static int logoShine = 2131362126;
        public static int splashGlow = 2131362330;
        public static int splashTitle = 2131362332;
        public static int splash = 2131362329;
        public static int root = 2131362283;
        public static int nativeBanner = 2131362189;
        public static int playerLoading = 2131362262;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main    = 2131558430;
        public static int activity_login   = 2131558429;
        public static int activity_home    = 2131558428;
        public static int activity_player  = 2131558431;
        public static int item_category    = 2131558461;
        public static int item_channel     = 2131558462;
        public static int activity_splash  = 2131558432;
        public static int osd_overlay      = 2131558531;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
    }

    public static final class string {
        private string() {}
        public static int app_name        = 2131886108;
        public static int offline_title   = 2131886319;
        public static int offline_message = 2131886318;
        public static int tamper_title    = 2131886336;
        public static int tamper_message  = 2131886335;
        public static int retry           = 2131886326;
        public static int loading         = 2131886210;
        public static int splash_tagline  = 2131886333;
        public static int google_app_id   = 2131886204;
        public static int gcm_defaultSenderId = 2131886202;
        public static int google_api_key  = 2131886203;
        public static int google_crash_reporting_api_key = 2131886205;
        public static int google_storage_bucket = 2131886206;
        public static int project_id      = 2131886325;
    }

    public static final class style {
        private style() {}
        public static int Theme_CodexDigital = 2131952266;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2132082692;
    }
}
