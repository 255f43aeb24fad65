package dev.garreren.jarvis;

public final class R {
    private R() {}

    public static final class drawable {
        public static int glow_ring_idle = 0x7f070086;
        public static int glow_ring_listening = 0x7f070087;
        public static int glow_ring_speaking = 0x7f070088;
        public static int glow_ring_thinking = 0x7f070089;
        public static int ic_launcher_background = 0x7f070094;
        public static int ic_mic = 0x7f070098;
        public static int ic_stop = 0x7f07009e;

        private drawable() {}
    }

    public static final class id {
        public static int authButton = 0x7f08004d;
        public static int authOverlay = 0x7f08004e;
        public static int authPendingText = 0x7f08004f;
        public static int authProgress = 0x7f080050;
        public static int authStatus = 0x7f080051;
        public static int chatBack = 0x7f080066;
        public static int chatPanel = 0x7f080067;
        public static int phoneInput = 0x7f080142;
        public static int rootLayout = 0x7f080152;
        public static int uiView = 0x7f0801bd;
        public static int webView = 0x7f0801ca;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int auth_overlay = 0x7f0b001d;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class raw {
        public static int avatar_idle = 0x7f0f0000;
        public static int avatar_intro = 0x7f0f0001;
        public static int avatar_listening = 0x7f0f0002;
        public static int avatar_speaking = 0x7f0f0003;
        public static int avatar_thinking = 0x7f0f0004;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_Axiom = 0x7f110221;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;

        private xml() {}
    }

}
