/*
 * Shows an alert screen built at runtime from an XML string passed in the EXTRA_XML intent extra.
 * onCreate reads the extra and hands it to parseXml, which walks the DOM, sets the activity title
 * and stacks a message, one button per button element and an optional cancel button in a vertical
 * LinearLayout. A static counter goes up in onCreate and down in onDestroy, so instanceExists
 * reports whether an instance is alive. The wasOnCreate flag makes the screen finish on any resume
 * that does not directly follow a create, such as returning from a browser opened by a button.
 */
package cz.dorvezo.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.Log;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class CustomAlertActivity extends SoftphoneActivity {
    private static final Log.Tag TAG = new Log.Tag(CustomAlertActivity.class);

    public final static String EXTRA_XML = "EXTRA_XML";

    /**
     * Set by onCreate and cleared by the first onResume after it; any later onResume sees false
     * and finishes the activity.
     */
    private boolean wasOnCreate = false;
    /**
     * Static, so the count is shared by every instance in the process.
     */
    private static int instanceCount = 0;

    public static boolean instanceExists() {
        return instanceCount > 0;
    }


    /**
     * Builds the layout from xmlSource and makes it the content view. Any exception, such as
     * malformed XML or a title or message element whose first child is missing or is not text, is
     * caught and logged at the end, and the content view is then never set.
     */
    private void parseXml(String xmlSource) {
        // <root>
        //   <title>Special offer</title>
        //   <message>This is a special offer so special</message>
        //   <buttons>
        //     <button>
        //       <title>Move to dashboard</title>
        //       <action>OPEN_ACCOUNTS</action>
        //     </button>
        //     <button>
        //       <title>Complete the registration</title>
        //       <action>URL_REDIRECT</action>
        //       <url>https://signup.example</url>
        //     </button>
        //   </buttons>
        //   <cancelTitle>Thanks, I'll check it out later</cancelTitle>
        // </root>

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder =  factory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(xmlSource.getBytes("UTF-8")));

            // Only the first child of the document is checked, so any node before the root
            // element, such as a comment, makes the name check below return early.
            NodeList rootChildren = doc.getChildNodes();
            if (rootChildren.getLength() < 1) {
                Log.warning(TAG, "No root node?");
                return;
            }

            Node rootNode = rootChildren.item(0);
            // The root element may be named either root or alert; any other name aborts without
            // building a layout.
            if (!rootNode.getNodeName().equals("root") && !rootNode.getNodeName().equals("alert")) {
                Log.warning(TAG, "Root node's name is neither root nor alert");
                return;
            }

            String title = null, message = null, cancelTitle = null;
            Node buttonsNode = null;

            NodeList children = rootNode.getChildNodes();
            int rootChildrenCnt = children.getLength();
            // Only direct children are scanned. Whitespace text nodes are named #text and match no
            // branch, and a repeated element overwrites the value taken from the earlier one.
            for (int i = 0; i < rootChildrenCnt; i++) {
                Node node = children.item(i);

                if (node.getNodeName().equals("title"))
                    title = ((Text)node.getFirstChild()).getData();
                else if (node.getNodeName().equals("message"))
                    message = ((Text)node.getFirstChild()).getData();
                else if (node.getNodeName().equals("cancelTitle"))
                    cancelTitle = ((Text)node.getFirstChild()).getData();
                else if (node.getNodeName().equals("buttons"))
                    buttonsNode = node;
            }

            if (title != null)
                setTitle(title);


            LinearLayout mainLayout = new LinearLayout(this);
            mainLayout.setOrientation(LinearLayout.VERTICAL);

            // One LayoutParams object is shared by the message, every button and the cancel
            // button, so they all get the same margins and centering.
            LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = 5; lp.rightMargin = 5; lp.bottomMargin = 5;
            lp.gravity = Gravity.CENTER;
            if (message != null) {
                TextView tvMessage = new TextView(this);
                tvMessage.setText(message);
                mainLayout.addView(tvMessage, lp);
            }

            // Without a buttons element the count is 0 and the loop below is skipped.
            children = buttonsNode != null ? buttonsNode.getChildNodes() : null;
            int buttonsChildrenCnt = children != null ? children.getLength() : 0;
            for (int i = 0; i < buttonsChildrenCnt; i++) {
                Node node = children.item(i);

                if (node.getNodeName().equals("button")) {
                    String name = null;
                    String action = null;
                    String url = null;

                    NodeList buttonChildren = node.getChildNodes();
                    int buttonChildrenCnt = buttonChildren.getLength();
                    for (int j = 0; j < buttonChildrenCnt; j++) {
                        Node n = buttonChildren.item(j);

                        if (n.getNodeName().equals("title"))
                            name = ((Text)n.getFirstChild()).getData();
                        else if (n.getNodeName().equals("action"))
                            action = ((Text)n.getFirstChild()).getData();
                        else if (n.getNodeName().equals("url"))
                            url = ((Text)n.getFirstChild()).getData();
                    }

                    // A missing action becomes empty so the equals checks below cannot throw; such
                    // a button gets no click listener.
                    if (action == null)
                        action = "";

                    Button b;
                    // The url is copied to a final local so the listener can capture it; if no url
                    // element was given, clicking the button does nothing.
                    if (action.equals("URL_REDIRECT")) {
                        final String tmpUrl = url;
                        b = new Button(this);
                        if (name != null)
                            b.setText(name);
                        b.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (tmpUrl == null)
                                    return;
                                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                                webIntent.setData(Uri.parse(tmpUrl));
                                // If no activity can handle the URI, the exception is logged and
                                // the alert stays open.
                                try {
                                    startActivity(webIntent);
                                } catch (ActivityNotFoundException e) {
                                    Log.warning(TAG, "%s", e);
                                }
                            }
                        });
                    }
                    else {
                        b = new Button(this);

                        // Any action other than URL_REDIRECT and OPEN_ACCOUNTS produces a button
                        // with no click listener.
                        if (action.equals("OPEN_ACCOUNTS"))
                        	b.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Util.startWhitelabelAccountDialog(CustomAlertActivity.this, false);								
								}
							});
                    }

                    if (name != null)
                        b.setText(name);
                    mainLayout.addView(b, lp);
                }
            }

            // The cancel button is added only when cancelTitle is present; it closes this
            // activity.
            if (cancelTitle != null) {
                Button buttonCancel = new Button(this);
                buttonCancel.setText(cancelTitle);
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });
                mainLayout.addView(buttonCancel, lp);
            }

            // Reached only when every step above succeeded.
            setContentView(mainLayout);
        } catch (Exception e) { Log.warning(TAG, "%s", e); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after onCreate keeps the alert on screen; any later resume, for example
        // after a launched browser returns, finishes it, so the alert is shown only once per
        // creation.
        if (wasOnCreate)
            wasOnCreate = false;
        else
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counted before the extra is read, so instanceExists is true even when the XML is missing
        // or invalid.
        instanceCount++;
        wasOnCreate = true;


        String xmlAlertMessage = null;
        // A ClassCastException here is swallowed and leaves xmlAlertMessage null, so it is handled
        // like a missing extra.
        try {
            xmlAlertMessage = getIntent().getStringExtra(EXTRA_XML);
        }
        catch (ClassCastException cce) { }
        if (xmlAlertMessage == null)
            Log.warning(TAG, "No EXTRA_XML");
        else
            parseXml(xmlAlertMessage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the increment in onCreate, so instanceCount equals the number of instances
        // created and not yet destroyed.
        instanceCount--;
    }

	@Override
	public String getName() {
		return "Alert";
	}
}
