package ltd.gramtools.mtgram;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int icon_background = 0x7f050040;
        public static int night = 0x7f05004d;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f070072;
        public static int ic_stat = 0x7f070073;
        public static int splash_empty = 0x7f070081;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_MtGram = 0x7f0e010f;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
    }


}
