/*
 * Builds a title-less dialog that shows an image's author, its license as a tappable link picked
 * by a numeric code, and the image's own URL as a tappable link. Both links are parsed from HTML
 * into spannables, and each URLSpan is then swapped for a subclass that draws without an underline
 * in the link color resource.
 */
package com.albelio.backgrounds.hd.pixign.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Window;
import android.widget.TextView;

import com.albelio.backgrounds.hd.pixign.R;

public class ImageInfoDialog extends Dialog {

    final String TAG = "ImageInfoDialog";


    public ImageInfoDialog(Context context, String author, int license, String imageUrl){
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image_info);

        String htmlLicence="";

        TextView tvLicence = (TextView) findViewById(R.id.license);
        TextView tvUrl = (TextView) findViewById(R.id.link);
        TextView tvAuthor = (TextView) findViewById(R.id.author);
        tvAuthor.setText(author);

        // Codes 1, 2 and 3 each pick a license name and URL from string resources; any other value
        // leaves htmlLicence empty, so the license view shows no text. Cases 2 and 3 put a leading
        // space inside the link text.
        switch (license) {
            case 1:
                htmlLicence = "<a href=\""+context.getString(R.string.url_cc0_1_0_universal)+"\">" + context.getString(R.string.cc0_1_0_universal) + "</a>";
                break;
            case 2:
                htmlLicence = "<a href=\""+context.getString(R.string.url_attribution_2_0_generic)+"\"> "+context.getString(R.string.attribution_2_0_generic)+"</a>";
                break;
            case 3:
                htmlLicence = "<a href=\""+context.getString(R.string.url_attribution_share_a_like_2_0_generic)+"\"> "+context.getString(R.string.attribution_share_a_like_2_0_generic)+"</a>";
                break;
        }

        // Without LinkMovementMethod the spans are drawn but tapping them does nothing.
        tvLicence.setMovementMethod(LinkMovementMethod.getInstance());
        tvUrl.setMovementMethod(LinkMovementMethod.getInstance());

        Spannable spanned_licence = (Spannable)Html.fromHtml(htmlLicence);
        Spannable spanned_url = (Spannable)Html.fromHtml("<a href=\""+imageUrl+"\"> "+imageUrl+"</a>");

        tvUrl.setText(removeUnderlines(spanned_url));
        tvLicence.setText(removeUnderlines(spanned_licence));

    }

    /**
     * Changes the given Spannable in place and returns it: each URLSpan is removed and a
     * URLSpanNoUnderline for the same URL is set over the same start and end, with flags 0.
     */
    private Spannable removeUnderlines(Spannable p_Text) {

        URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);

        for(URLSpan span:spans) {
            int start = p_Text.getSpanStart(span);
            int end = p_Text.getSpanEnd(span);
            p_Text.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            p_Text.setSpan(span, start, end, 0);


        }

        return p_Text;
    }

    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String p_Url) {
            super(p_Url);
        }
        @Override
        public void updateDrawState(TextPaint drawState) {

            // super runs first so the default link styling applies, and the underline and color
            // are then overridden; getContext() comes from the enclosing dialog, because this is
            // an inner class.
            if(drawState !=null) {
                super.updateDrawState(drawState);
                drawState.setUnderlineText(false);
                drawState.setColor(getContext().getResources().getColor( R.color.link_color));

            }


        }
    }
}
