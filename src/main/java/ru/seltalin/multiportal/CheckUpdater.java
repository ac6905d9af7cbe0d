/*
 * Downloads an XML update feed and turns it into a list of AppVersion entries for MainActivity.
 * Each child of the root element is read as one version, and its child elements name, beta,
 * critical, url, md5 and size fill the matching fields. A successful response passes the resulting
 * list, possibly empty, to checkUpdateFinished, while a network error goes to updateError instead.
 * setContext must be called before execute.
 */
package ru.seltalin.multiportal;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CheckUpdater {
    private MainActivity mContext = null;
    private String TAG = "MOOVI checkUpdater";

    public void execute(String url){
        Log.d("MOOVI","CheckUpdater request "+url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("MOOVI","response "+response);
                        // Created before parsing, so a malformed feed still leads to
                        // checkUpdateFinished, with an empty list.
                        ArrayList<AppVersion> versions = new ArrayList<AppVersion>();
                        try {
                            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                            DocumentBuilder builder = factory.newDocumentBuilder();
                            Document xmlDocument = builder.parse(new InputSource(new StringReader(
                                    response)));
                            Element rootElement = xmlDocument.getDocumentElement();
                            Log.d(TAG, "List of XML content:");


                            // getChildNodes also returns whitespace text nodes between elements;
                            // these have no children, leave name empty and are dropped below.
                            NodeList rootChildren = rootElement.getChildNodes();

                            for (int i = 0; i < rootChildren.getLength(); i++) {
                                Node versionNode = rootChildren.item(i);
                                NodeList curChildren = versionNode.getChildNodes();
                                // Fields missing from this node keep the AppVersion defaults:
                                // empty strings, size 0, and beta and critical true.
                                AppVersion version = new AppVersion();
                                for (int j = 0; j < curChildren.getLength(); j++) {
                                    Node child = curChildren.item(j);
                                    String childName = child.getNodeName();
                                    // An empty element has no first child, so getFirstChild
                                    // returns null; the NullPointerException is caught and only
                                    // that field is skipped.
                                    try {

                                        if (childName.equals("name")) {
                                            version.name = child.getFirstChild().getNodeValue();
                                        }
                                        if (childName.equals("beta")) {
                                            // Only the exact text "yes" gives true; "no", "Yes" or
                                            // any other text gives false.
                                            version.beta = child.getFirstChild().getNodeValue().equals("yes");
                                        }
                                        if (childName.equals("critical")) {
                                            version.critical = child.getFirstChild().getNodeValue().equals("yes");
                                        }
                                        if (childName.equals("url")) {
                                            version.url = child.getFirstChild().getNodeValue();
                                        }
                                        if (childName.equals("md5")) {
                                            version.md5 = child.getFirstChild().getNodeValue();
                                        }
                                        if (childName.equals("size")) {
                                            // The text must be plain decimal digits for parseInt;
                                            // for example, "1048576" gives 1048576.
                                            version.size = Integer.parseInt(child.getFirstChild().getNodeValue());
                                        }
                                    } catch ( NullPointerException e)
                                    {
                                        e.printStackTrace();
                                    }


                                }
                                // Entries without a name are discarded; for example, a version
                                // carrying only url and md5 never reaches the list.
                                if (!version.name.equals("")) versions.add(version);

                            }

                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                        } catch (SAXException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // This runs even after a parse exception, so a successful HTTP response
                        // still produces a result for the caller.
                        mContext.checkUpdateFinished(versions);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("MOOVI",""+error.toString());
                // On a network or HTTP error checkUpdateFinished is not called, and updateError
                // alone signals the outcome.
                mContext.updateError();
            }
        });

        this.mContext.getVolley().add(stringRequest);
    }

    public void setContext(MainActivity newContext){
        this.mContext = newContext;
    }
}
