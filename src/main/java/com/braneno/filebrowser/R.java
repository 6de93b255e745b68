package com.braneno.filebrowser;

public final class R {
    public static final class layout {
        public static int file_item=0x7f030022;
        public static int file_list=0x7f030023;
        public static int parent_list_item=0x7f030029;
    }
    public static final class id {
        public static int file_check=0x7f08005f;
        public static int file_text=0x7f08005e;
        public static int list=0x7f080062;
        public static int parent_list=0x7f080060;
        public static int text_dir=0x7f080061;
        public static int textView=0x7f08006d;
    }
}
