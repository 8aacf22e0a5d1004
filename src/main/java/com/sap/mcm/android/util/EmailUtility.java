package com.sap.mcm.android.util;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Builds the intent that hands an e-mail to an e-mail app. It always sends multiple streams, so
 * attachments added once the user picked the app (see AttachmentPathHandler) reach an app that
 * was chosen for this very intent.
 */
public class EmailUtility {

	private final String[] recipients;
	private final String subject;
	private final String body;
	private final ArrayList<Uri> attachments;

	/**
	 * Any argument may be null, leaving that part out.
	 */
	public EmailUtility(String[] recipients, String subject, String body, ArrayList<Uri> attachments) {
		this.recipients = recipients;
		this.subject = subject;
		this.body = body;
		this.attachments = attachments;
	}

	public Intent getEmailIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("message/rfc822");
		if (recipients != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		}
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (body != null) {
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}
		if (attachments != null) {
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		return intent;
	}
}
