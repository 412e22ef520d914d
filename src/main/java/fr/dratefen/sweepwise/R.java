package fr.dratefen.sweepwise;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int barre=0x7f020000;
        public static int fond=0x7f02000c;
        public static int icone_fond=0x7f02000d;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_devant=0x7f040016;
        public static int ic_fond=0x7f040017;
        public static int ic_launcher=0x7f040018;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f080000;
    }

    public static final class style {
        private style() {}

        public static int Theme_Sweepwise=0x7f0b0005;
    }
}
