package ja.burhanrashid52.photoeditor;

public final class R {

    private R() {
    }

    public static final class attr {

        public static int photo_src = 2130903250;

        private attr() {
        }
    }

    public static final class drawable {

        public static int ic_remove;
        public static int rounded_border_tv;

        private drawable() {
        }

        static {
            ic_remove = 2131165284;
            rounded_border_tv = 2131165376;
        }
    }

    public static final class id {

        public static int frmBorder;
        public static int imgPhotoEditorClose;
        public static int imgPhotoEditorImage;
        public static int tvPhotoEditorText;

        private id() {
        }

        static {
            frmBorder = 2131296359;
            imgPhotoEditorClose = 2131296372;
            imgPhotoEditorImage = 2131296373;
            tvPhotoEditorText = 2131296474;
        }
    }

    public static final class layout {

        public static int view_photo_editor_image;
        public static int view_photo_editor_text;

        private layout() {
        }

        static {
            view_photo_editor_image = 2131492922;
            view_photo_editor_text = 2131492923;
        }
    }

    public static final class styleable {

        public static int[] PhotoEditorView = new int[]{2130903250};
        public static int PhotoEditorView_photo_src = 0;

        private styleable() {
        }
    }

}
