// Stand-in for the Entypo typeface (com.mikepenz:entypo-typeface for Iconics): its font file is a copy of DejaVu Sans
// (assets/fonts/entypo-font-v1.0.0.1.ttf, licence beside it) and each icon is a distinct symbol of that font.
package com.mikepenz.entypo_typeface_library;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Only twenty icons are defined, far fewer than the Entypo library has, so getIcons, getCharacters
 * and getIconCount cover just these. getIcon throws IllegalArgumentException from Icon.valueOf for
 * any library icon name missing here, where the real typeface would return an icon. The author,
 * URL, description and licence describe DejaVu rather than Entypo.
 */
public class Entypo implements ITypeface {
    private static final String TTF_FILE = "entypo-font-v1.0.0.1.ttf";
    private static Typeface typeface = null;
    private static HashMap<String, Character> mChars;

    @Override
    public IIcon getIcon(String key) {
        return Icon.valueOf(key);
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        if (mChars == null) {
            HashMap<String, Character> aChars = new HashMap<String, Character>();
            for (Icon v : Icon.values()) {
                aChars.put(v.name(), v.character);
            }
            mChars = aChars;
        }
        return mChars;
    }

    @Override
    public String getMappingPrefix() {
        return "ent";
    }

    @Override
    public String getFontName() {
        return "Entypo";
    }

    @Override
    public String getVersion() {
        return "1.0.0.1";
    }

    @Override
    public int getIconCount() {
        return getCharacters().size();
    }

    @Override
    public Collection<String> getIcons() {
        Collection<String> icons = new LinkedList<String>();
        for (Icon value : Icon.values()) {
            icons.add(value.name());
        }
        return icons;
    }

    @Override
    public String getAuthor() {
        return "DejaVu fonts team (font used by this stand-in)";
    }

    @Override
    public String getUrl() {
        return "https://dejavu-fonts.github.io/";
    }

    @Override
    public String getDescription() {
        return "Stand-in for Entypo: symbols from DejaVu Sans";
    }

    @Override
    public String getLicense() {
        return "DejaVu Fonts License (Bitstream Vera / Arev)";
    }

    @Override
    public String getLicenseUrl() {
        return "https://dejavu-fonts.github.io/License.html";
    }

    @Override
    public Typeface getTypeface(Context context) {
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + TTF_FILE);
            } catch (Exception e) {
                return null;
            }
        }
        return typeface;
    }

    public enum Icon implements IIcon {
        ent_arrow_bold_up('\u2b06'),
        ent_cake('\u2740'),
        ent_calendar('\u25a6'),
        ent_ccw('\u21ba'),
        ent_chat('\u2709'),
        ent_chevron_small_left('\u2039'),
        ent_chevron_small_right('\u203a'),
        ent_controller_stop('\u25a0'),
        ent_credit('\u00a4'),
        ent_dot_single('\u2022'),
        ent_flash('\u26a1'),
        ent_heart('\u2665'),
        ent_note('\u266a'),
        ent_price_ribbon('\u2691'),
        ent_star('\u2605'),
        ent_star_outlined('\u2606'),
        ent_thumbs_down('\u261f'),
        ent_thumbs_up('\u261d'),
        ent_triangle_up('\u25b2'),
        ent_typing('\u270d');

        char character;

        Icon(char character) {
            this.character = character;
        }

        public String getFormattedName() {
            return "{" + name() + "}";
        }

        public char getCharacter() {
            return character;
        }

        public String getName() {
            return name();
        }

        // remember the typeface so we can use it later
        private static ITypeface typeface;

        public ITypeface getTypeface() {
            if (typeface == null) {
                typeface = new Entypo();
            }
            return typeface;
        }
    }
}
