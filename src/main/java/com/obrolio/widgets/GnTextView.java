/*
 * Shows a text value. setupWidget makes links in whatever text is present when it runs. setData
 * and addData replace or extend the text as plain strings, so text set afterwards is not linked
 * unless setupWidget runs again. Each lifecycle hook other than setupWidget does nothing, and the
 * two configuration methods return null.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.obrolio.actions.ActionResolver;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.LayoutParser;
import com.obrolio.logging.Logger;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.ArrayUtils;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.Map;

/**
 * Text label. Its value is its text; setupWidget turns HTML anchors and plain web addresses in the
 * text into links that open on a tap.
 */
public class GnTextView extends TextView implements GnWidgetDataChanges, GnWidgetLifeCycle {

    private static final String TAG = GnTextView.class.getName();

    public GnTextView(Context context, int orientation) {
        super(context);
    }

    public GnTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWidget() {
        String text = getText().toString();
        // Any "<" is taken as a sign of HTML markup; otherwise the plain text is linked in place.
        if (text.contains("<")) {
            Spanned html = Html.fromHtml(text);
            SpannableString linked = new SpannableString(html);
            Linkify.addLinks(linked, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            // Linkify clears URL spans already on the text it links, so the anchors parsed from
            // the HTML are applied again afterwards with their original ranges and flags.
            for (URLSpan span : html.getSpans(0, html.length(), URLSpan.class)) {
                linked.setSpan(span, html.getSpanStart(span), html.getSpanEnd(span), html.getSpanFlags(span));
            }
            setText(linked);
        } else {
            Linkify.addLinks(this, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        }
        // Without LinkMovementMethod, taps on link spans would not open them.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean setData(GnValue value) {
        if (value == null || value.getValue() == null) {
            // A null value or a null content both clear the text, and this still counts as
            // success.
            setText("");
            return true;
        }
        Logger.log(Logger.LogGroup.GNVALUE, TAG, "setData() (id: " + ArrayUtils.getTagValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.valueToString());
        setText(value.valueToString());
        return true;
    }

    @Override
    public GnValue getData() {
        GnValue value = new GnValue();
        value.setDatatype(DataType.TEXT);
        // The text as currently displayed, so any markup already converted into spans is not
        // returned.
        value.setValue(new DtText(getText().toString()));
        return value;
    }

    @Override
    public boolean addData(GnValue value) {
        // Unlike setData, a null value is refused here and the text stays unchanged.
        if (value == null || value.getValue() == null) {
            return false;
        }
        append(value.valueToString());
        return true;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver resolver) {
    }

    @Override
    public void onSetTagComplete(Object widget) {
    }

    @Override
    public boolean invokeObrolioMethod(String appId, View view, String attrName, String attrValue, LayoutParser parser) {
        // Returning false means the widget never handles an attribute itself.
        return false;
    }

    @Override
    public void onAllMethodsInvoked(View view) {
    }

    @Override
    public void removeWidget() {
    }

    @Override
    public void backLoad() {
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }
}
