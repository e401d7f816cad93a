package com.dortator.msp;

/**
 * Classe R: assegna un id a ciascuna risorsa dell'applicazione.
 * */
public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
    public static final class style {
        private style() {}
        public static int TemaMsp = 0x7f0a0000;
    }
    public static final class xml {
        private xml() {}
        public static int percorsi_file = 0x7f0c0000;
    }
}
