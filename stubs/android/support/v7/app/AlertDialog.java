// Stand-in for appcompat-v7's AlertDialog (served only as an AAR): the framework dialog and builder.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {
	protected AlertDialog(Context context) {
		super(context);
	}

	public static class Builder extends android.app.AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
