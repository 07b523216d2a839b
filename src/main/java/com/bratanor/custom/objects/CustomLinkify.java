package com.bratanor.custom.objects;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Linkify whose links report a tap to a callback before they open.
 */
public class CustomLinkify {

	public interface CustomLinkifyCallbacks {
		void onLinkClicked();
	}

	/**
	 * Finds the links of the mask types as Linkify does, then swaps each link span for one that
	 * calls the callback first.
	 *
	 * @return true if any link was found.
	 */
	public static boolean addLinks(TextView textView, int mask, CustomLinkifyCallbacks callbacks) {
		SpannableString text = SpannableString.valueOf(textView.getText());
		if (!Linkify.addLinks(text, mask)) {
			return false;
		}

		ArrayList<LinkSpec> links = new ArrayList<>();
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			LinkSpec link = new LinkSpec();
			link.url = span.getURL();
			link.start = text.getSpanStart(span);
			link.end = text.getSpanEnd(span);
			links.add(link);
			text.removeSpan(span);
		}

		for (LinkSpec link : links) {
			text.setSpan(new CallbackURLSpan(link.url, callbacks), link.start, link.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(text);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		return true;
	}

	private static class CallbackURLSpan extends URLSpan {
		private final CustomLinkifyCallbacks mCallbacks;

		CallbackURLSpan(String url, CustomLinkifyCallbacks callbacks) {
			super(url);
			mCallbacks = callbacks;
		}

		@Override
		public void onClick(View widget) {
			mCallbacks.onLinkClicked();
			super.onClick(widget);
		}
	}
}
