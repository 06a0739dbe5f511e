package com.gallemex.gallemex;

public final class R {
    private R() {
    }

    public static final class string {
        public static int action_aspect = 2131689499;
        public static int action_avi = 2131689500;
        public static int action_browse = 2131689501;
        public static int action_default = 2131689502;
        public static int action_finish = 2131689503;
        public static int action_restore = 2131689504;
        public static int action_stereo = 2131689505;
        public static int action_suropl = 2131689506;
        public static int action_touch = 2131689507;
        public static int action_usefontfile = 2131689508;
        public static int action_uselogfile = 2131689509;
        public static int action_usemsgfile = 2131689510;
        public static int app_name = 2131689512;
        public static int enable_glsl = 2131689531;
        public static int enable_gpu = 2131689532;
        public static int enable_hdr = 2131689533;
        public static int label_aspectratio = 2131689542;
        public static int label_audrate = 2131689543;
        public static int label_bufsize = 2131689544;
        public static int label_cdfmt = 2131689545;
        public static int label_filter = 2131689546;
        public static int label_folder = 2131689547;
        public static int label_loglevel = 2131689548;
        public static int label_musfmt = 2131689549;
        public static int label_musvol = 2131689550;
        public static int label_oplchip = 2131689551;
        public static int label_oplcore = 2131689552;
        public static int label_oplrate = 2131689553;
        public static int label_quality = 2131689554;
        public static int label_sfxvol = 2131689555;
        public static int msg_crash = 2131689594;
        public static int msg_data_not_found_footer = 2131689595;
        public static int msg_data_not_found_header = 2131689596;
        public static int msg_empty = 2131689597;
        public static int msg_exit = 2131689598;
        public static int msg_path_unsuitable = 2131689599;
        public static int texture_height = 2131689674;
        public static int texture_width = 2131689675;
        public static int title_settings = 2131689676;
        public static int toast_grantpermission = 2131689677;
        public static int toast_requestpermission = 2131689678;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755019;
        public static int AppTheme_AppBarOverlay = 2131755020;
        public static int AppTheme_NoActionBar = 2131755021;
        public static int AppTheme_PopupOverlay = 2131755022;

        private style() {
        }
    }

    public static final class array {
        public static int aspect_ratio = 2130903040;
        public static int audio_rate = 2130903041;
        public static int buffer_size = 2130903042;
        public static int cd_format = 2130903043;
        public static int gpu_filter = 2130903044;
        public static int log_level = 2130903045;
        public static int music_format = 2130903046;
        public static int opl_chip = 2130903047;
        public static int opl_core = 2130903048;
        public static int opl_rate = 2130903049;

        private array() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2131230864;
        public static int install_bg = 2131230874;

        private drawable() {
        }
    }

    public static final class id {
        public static int autotext = 2131296339;
        public static int btnBrowseFolder = 2131296347;
        public static int btnBrowseFontFile = 2131296348;
        public static int btnBrowseMsgFile = 2131296349;
        public static int btnBrowseShader = 2131296350;
        public static int btnDefault = 2131296351;
        public static int btnFinish = 2131296352;
        public static int btnReset = 2131296353;
        public static int edFolder = 2131296413;
        public static int edFontFile = 2131296414;
        public static int edLogFile = 2131296415;
        public static int edMsgFile = 2131296416;
        public static int edShader = 2131296417;
        public static int edTextureHeight = 2131296418;
        public static int edTextureWidth = 2131296419;
        public static int glslBlock = 2131296451;
        public static int gpuBlock = 2131296453;
        public static int layoutOPL = 2131296481;
        public static int sbMusVol = 2131296612;
        public static int sbQuality = 2131296613;
        public static int sbSFXVol = 2131296614;
        public static int spBuffer = 2131296646;
        public static int spCDFmt = 2131296647;
        public static int spFilter = 2131296648;
        public static int spLogLevel = 2131296649;
        public static int spMusFmt = 2131296650;
        public static int spOPLChip = 2131296651;
        public static int spOPLCore = 2131296652;
        public static int spOPLRate = 2131296653;
        public static int spSample = 2131296654;
        public static int svParent = 2131296676;
        public static int swAVI = 2131296677;
        public static int swAspect = 2131296678;
        public static int swEnableGLSL = 2131296679;
        public static int swEnableGPU = 2131296680;
        public static int swEnableHDR = 2131296681;
        public static int swFontFile = 2131296682;
        public static int swLogFile = 2131296683;
        public static int swMsgFile = 2131296684;
        public static int swStereo = 2131296685;
        public static int swSurround = 2131296686;
        public static int swTouch = 2131296687;
        public static int textView = 2131296709;
        public static int textView2 = 2131296710;
        public static int toolbar = 2131296725;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_settings = 2131492892;
        public static int content_settings = 2131492893;
        public static int main = 2131492917;

        private layout() {
        }
    }
}
