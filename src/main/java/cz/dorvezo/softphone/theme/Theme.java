/*
 * Describes a visual theme: identity strings, colours and a tree of image references, turned into
 * Android Drawables on demand. Every image is a Bitmap wrapping a URL. StatefulBitmap pairs two of
 * them into a StateListDrawable that shows one image when pressed or focused and the other
 * otherwise, and Background merges an optional image with an optional opaque colour. The loaders
 * keep the Drawable they build and hand out fresh copies through getConstantState().newDrawable().
 * The Theme constructor derives background and callBackground from images and colors, so both must
 * be filled in before it runs.
 */
package cz.dorvezo.softphone.theme;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.URL;

public class Theme {
    private static final Log.Tag TAG = new Log.Tag(Theme.class);

    /**
     * Returns the text of the asset URL named in Assets.RESOURCE via URL.asString; nothing is
     * cached here.
     */
    public static String getDefaultXML() {
        return Assets.RESOURCE.themeXml.asString();
    }

    public String themeId;
    public String themeName;
    public String themeDescription;

    public Colors colors;
    public Images images;
    public Background background;
    public Background callBackground;    // in-call background

    /**
     * Private, so only code inside Theme can construct it. Reads images.background, colors.bgColor
     * and their call-screen pairs at once, so a null images or colors throws NullPointerException.
     * The two Background objects load nothing until their load() is called.
     */
    private Theme(String themeId, String themeName, String themeDescription, Colors colors, Images images) {
        super();
        this.themeId = themeId;
        this.themeName = themeName;
        this.themeDescription = themeDescription;
        this.colors = colors;
        this.images = images;
        this.background = new Background(this.images.background, this.colors.bgColor);
        this.callBackground = new Background(this.images.callBackground, this.colors.callBgColor);
    }

    /**
     * Plain holder with public fields and the default constructor, so it is filled field by field;
     * anything left unset stays null.
     */
    public static class Images {
        public Bitmap background;
        public Bitmap callBackground;  // in-call background

        public Button vmButton;
        public Button backspaceButton;
        public Button gsmButton;
        public Button sipButton;
        public Button addToContactsButton;

        public QuickDial quickdial;
        public Tab tab;
        public About about;

        public Bitmap logo;
        public Bitmap xButton;
        public Bitmap keyHighlighter;
        public Bitmap numberField;
        public Bitmap accountPicker;
        public Bitmap silhouette;

        public Buttons buttons;
        public AllButtons allButtons;

        public Call call;
    }

    public static class Call {
        public StatefulBitmap button;
        public StatefulBitmap topButton;
        public Icons icons;
        public LED led;

        /**
         * Argument order is button, icons, led, topButton, which differs from the field order:
         * topButton comes last.
         */
        private Call(StatefulBitmap button, Icons icons, LED led, StatefulBitmap topButton) {
            super();
            this.button = button;
            this.icons = icons;
            this.led = led;
            this.topButton = topButton;
        }

        public static class LED {
            Bitmap off;
            Bitmap green;
            Bitmap red;

            private LED(Bitmap off, Bitmap green, Bitmap red) {
                super();
                this.off = off;
                this.green = green;
                this.red = red;
            }
        }

        public static class Icons {
            public Bitmap camera;
            public Bitmap hold;
            public Bitmap speaker;
            public Bitmap mute;
            public Bitmap addCall;
            public Bitmap join;
            public Bitmap record;
            public Bitmap transfer;
            public Bitmap attendedTransfer;
            public Bitmap split;
            public Bitmap keypad;

            /**
             * Only code inside Theme can create one; every icon starts null and is set through the
             * public fields.
             */
            private Icons() {}
        }

    }

    public static class Tab {

        StatefulBitmap background;
        Icons icons;

        private Tab(StatefulBitmap background, Icons icons) {
            super();
            this.background = background;
            this.icons = icons;
        }

        public static class Icons {
            public StatefulBitmap contacts;
            public StatefulBitmap history;
            public StatefulBitmap keypad;
            public StatefulBitmap quickdial;
            public StatefulBitmap sms;
            public StatefulBitmap browser;

            private Icons(StatefulBitmap contacts, StatefulBitmap history, StatefulBitmap keypad, StatefulBitmap quickdial, StatefulBitmap sms, StatefulBitmap browser) {
                super();
                this.contacts = contacts;
                this.history = history;
                this.keypad = keypad;
                this.quickdial = quickdial;
                this.sms = sms;
                this.browser = browser;
            }
        }

    }

    public static class QuickDial {
        public Bitmap add;
        public Bitmap button;

        private QuickDial(Bitmap add, Bitmap button) {
            super();
            this.add = add;
            this.button = button;
        }
    }

    public static class Buttons {
        public StatefulBitmap blue;
        public StatefulBitmap green;
        public StatefulBitmap red;
        public StatefulBitmap yellow;
        public StatefulBitmap black;

        /**
         * Parameters begin with black, unlike the field list, so positional arguments go black,
         * blue, green, red, yellow.
         */
        private Buttons(StatefulBitmap black, StatefulBitmap blue, StatefulBitmap green, StatefulBitmap red, StatefulBitmap yellow) {
            super();
            this.black = black;
            this.blue = blue;
            this.green = green;
            this.red = red;
            this.yellow = yellow;
        }
    }

    public static class Button {
        public Bitmap icon;
        public StatefulBitmap background;

        private Button(Bitmap icon, StatefulBitmap background) {
            super();
            this.icon = icon;
            this.background = background;
        }
    }

    public static class AllButtons {
        public Bitmap grid;
        public Bitmap icons;

        private AllButtons(Bitmap grid, Bitmap icons) {
            super();
            this.grid = grid;
            this.icons = icons;
        }
    }

    public static class About {
        public Bitmap background;
        public Bitmap logo;

        private About(Bitmap background, Bitmap logo) {
            super();
            this.background = background;
            this.logo = logo;
        }
    }

    public static class Background {
        public Bitmap bitmap;
        public Integer color;

        /**
         * _loaded is kept apart from _cache because null is a valid result: when neither image nor
         * colour is usable, load() remembers the null and does not retry.
         */
        protected Drawable _cache = null;
        protected boolean _loaded = false;

        private Background(Bitmap bitmap, Integer color) {
            super();
            this.bitmap = bitmap;
            this.color = color;
            // Forces the colour opaque by setting the alpha byte, e.g. 0x80336699 and 0x336699
            // both become 0xff336699; a null colour means no colour layer.
            if (this.color != null)
                this.color |= 0xff000000;
        }

        public Drawable load() {

            if (!_loaded) {
                _cache = _load();
                _loaded = true;
            }

            // Each caller gets a new Drawable sharing the cached one's constant state, so bounds
            // or alpha set on one copy stay off the others.
            return _cache == null ? null : _cache.getConstantState().newDrawable();
        }

        /**
         * Chooses by what is available: an image that fails to load gives a ColorDrawable when
         * there is a colour, else null; an image without colour is wrapped as is; with both, the
         * image is drawn over the colour so its transparent pixels show that colour. Being public,
         * a direct call skips load()'s cache.
         */
        public Drawable _load() {
            Drawable drawable = null;

            // The bitmap field is dereferenced here, so it must be non-null; only a failed read
            // from its URL leads to the colour-only branch.
            android.graphics.Bitmap bitmap = this.bitmap.getURL().asBitmap();

            if (bitmap == null) {
                if (color != null)
                    drawable = new ColorDrawable(color);
            } else if (color == null) {
                drawable = new BitmapDrawable(AndroidUtil.getResources(), bitmap);
            } else {
                android.graphics.Bitmap.Config c = bitmap.getConfig();
                // getConfig() can return null, so ARGB_8888 is used instead, which also keeps an
                // alpha channel for the compound.
                if (c == null)
                    c = android.graphics.Bitmap.Config.ARGB_8888;

                android.graphics.Bitmap compound = android.graphics.Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), c);
                Canvas canvas = new Canvas(compound);
                canvas.drawColor(color);
                // Drawn at 0,0 with no Paint, after the fill, so the image sits on top; swapping
                // these two steps would cover the image with solid colour.
                canvas.drawBitmap(bitmap, 0, 0, null);
                drawable = new BitmapDrawable(AndroidUtil.getResources(), compound);
            }

            return drawable;
        }
    }

    /**
     * Represents two images: active and inactive for e.g. buttons
     */
    public static class StatefulBitmap {
        public Bitmap active;
        public Bitmap inactive;

        protected Drawable _cache = null;

        public StatefulBitmap(Bitmap active, Bitmap inactive) {
            super();
            this.active = active;
            this.inactive = inactive;
        }

        /**
         * _load always returns a new StateListDrawable, so _cache is non-null after the first call
         * and every call returns a copy of it.
         */
        public Drawable load() {

            if (_cache == null)
                _cache = _load();
            return _cache.getConstantState().newDrawable();
        }

        public Drawable _load() {
            int[] PRESSED_STATE = new int[]{android.R.attr.state_pressed};
            int[] FOCUSED_STATE = new int[]{android.R.attr.state_focused};
            Drawable activeDrawable = active.load();
            Drawable inactiveDrawable = inactive.load();
            // StateListDrawable picks the first entry whose states match, so the WILD_CARD entry
            // must stay last; put first, it would match every state and the active image would
            // never show.
            StateListDrawable d = new StateListDrawable();
            d.addState(PRESSED_STATE, activeDrawable);
            d.addState(FOCUSED_STATE, activeDrawable);
            d.addState(StateSet.WILD_CARD, inactiveDrawable);
            return d;
        }
    }

    /**
     * Represents any bitmap.
     * Always represented by an URL, from which the drawable is loaded.
     */
    public static class Bitmap {

        private URL _url;
        protected Drawable _cache = null;

        public Bitmap(URL _url) {
            super();
            this._url = _url;
        }

        /**
         * Return a new drawable from the cached one, or null if loading fails.
         */
        public Drawable load() {

            // Only a successful load is cached; after a failure _cache stays null, so the next
            // call reads the URL again and logs again.
            if (_cache == null) {
                _cache = _url.asDrawable();

                if (_cache == null) {
                    Log.warning(TAG, "Failed to load drawable: %s", _url);
                    return null;
                }
            }

            return _cache.getConstantState().newDrawable();
        }

        public URL getURL() {
            return _url;
        }

        public String toString() {
            return String.format("Theme.Bitmap(%s)", _url);
        }

    }

    /**
     * bgColor and callBgColor are nullable because Background treats null as no colour layer; the
     * text colours are primitive ints and cannot be absent.
     */
    public static class Colors {
        public Integer bgColor;
        public Integer callBgColor;   // in-call background
        public int mainTextColor;
        public int numberTextColor;
        public int settingsTitleTextColor;
        public StatefulColor tabTextColor;
        public TintedButton overflowMenu;

        private Colors(Integer bgColor, Integer callBgColor, int mainTextColor, int numberTextColor, int settingsTitleTextColor, StatefulColor tabTextColor, TintedButton overflowMenu) {
            super();
            this.bgColor = bgColor;
            this.callBgColor = callBgColor;
            this.mainTextColor = mainTextColor;
            this.numberTextColor = numberTextColor;
            this.settingsTitleTextColor = settingsTitleTextColor;
            this.tabTextColor = tabTextColor;
            this.overflowMenu = overflowMenu;
        }
    }

    public static class TintedButton {
        public StatefulColor icon;
        public StatefulColor background;

        private TintedButton(StatefulColor icon, StatefulColor background) {
            this.icon = icon;
            this.background = background;
        }
    }

    /**
     * Values are stored as given, with no alpha forced, unlike the colours passed to Background.
     */
    public static class StatefulColor {
        public int active;
        public int inactive;

        private StatefulColor(int active, int inactive) {
            this.active = active;
            this.inactive = inactive;
        }
    }

}
