/*
 * AppletViewer: a plain stand-in for the applet host (a browser's Java plug-in or the JDK's old
 * appletviewer, neither of which runs on Java 17 here). It reads the first <applet> tag of an
 * HTML page and its <param>s, shows the applet in a Frame and starts it. Status text and pages
 * that a browser would open are printed on standard output instead.
 *
 * Usage: java AppletViewer PAGE   (PAGE is a file path or a URL)
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer
	implements AppletStub, AppletContext
{
	static final Pattern APPLET_TAG = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static final Pattern PARAM_TAG = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	URL documentBase;
	Map<String, String> parameters = new HashMap<String, String>();
	Applet applet;
	Frame frame;

	public static void main(String[] args) throws Exception
	{
		if(args.length != 1)
		{
			System.err.println("usage: java AppletViewer PAGE");
			System.exit(2);
		}
		new AppletViewer(args[0]);
	} // end main


	/**
	 * Reads the page, creates the applet its first <applet> tag names, shows it in a Frame at the
	 * tag's width and height, then calls init and start.
	 */
	public AppletViewer(String page) throws Exception
	{
		documentBase = page.matches("[A-Za-z][A-Za-z0-9+.-]+:.*") ? new URL(page) : new File(page).getAbsoluteFile().toURI().toURL();
		String html;
		try(InputStream in = documentBase.openStream())
		{
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher tag = APPLET_TAG.matcher(html);
		if(!tag.find())
		{
			throw new IllegalArgumentException("no <applet> tag in " + documentBase);
		}
		Map<String, String> attributes = attributes(tag.group(1));
		Matcher param = PARAM_TAG.matcher(tag.group(2));
		while(param.find())
		{
			Map<String, String> p = attributes(param.group(1));
			if(p.containsKey("name"))
			{
				parameters.put(p.get("name").toLowerCase(), p.get("value"));
			}
		}
		String code = attributes.get("code").replaceFirst("\\.class$", "");
		int width = Integer.parseInt(attributes.get("width"));
		int height = Integer.parseInt(attributes.get("height"));

		applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
		applet.setSize(width, height);
		applet.setStub(this);
		frame = new Frame(code);
		frame.add(applet);
		frame.addNotify();
		Insets insets = frame.getInsets();
		frame.setSize(width + insets.left + insets.right, height + insets.top + insets.bottom);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				close();
				System.exit(0);
			}
		});
		// The applet paints through getGraphics() as soon as it runs, so it must be showing first.
		frame.setVisible(true);
		applet.init();
		applet.start();
	} // end AppletViewer


	/**
	 * Takes the window down before destroy, so no late repaint reaches the destroyed applet.
	 */
	public void close()
	{
		applet.stop();
		frame.dispose();
		applet.destroy();
	} // end close


	static Map<String, String> attributes(String text)
	{
		Map<String, String> result = new HashMap<String, String>();
		Matcher m = ATTRIBUTE.matcher(text);
		while(m.find())
		{
			String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
			result.put(m.group(1).toLowerCase(), value);
		}
		return result;
	} // end attributes


	// AppletStub

	public boolean isActive()
	{
		// This stub reports active at all times, even before start and after stop; the JDK's
		// appletviewer reports active only while the applet is started.
		return true;
	}

	public URL getDocumentBase()
	{
		return documentBase;
	}

	public URL getCodeBase()
	{
		try
		{
			return new URL(documentBase, ".");
		}
		catch(Exception e)
		{
			return documentBase;
		}
	}

	public String getParameter(String name)
	{
		return parameters.get(name.toLowerCase());
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize(int width, int height)
	{
		applet.setSize(width, height);
		frame.pack();
	}


	// AppletContext

	public AudioClip getAudioClip(URL url)
	{
		// Always null here, where the JDK's appletviewer loads the clip.
		return null;
	}

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name)
	{
		return null;
	}

	public Enumeration<Applet> getApplets()
	{
		// Empty here, although the public AppletContext lists the page's applets, this one
		// included.
		return Collections.emptyEnumeration();
	}

	public void showDocument(URL url)
	{
		System.out.println("showDocument: " + url);
	}

	public void showDocument(URL url, String target)
	{
		System.out.println("showDocument: " + url + " " + target);
	}

	public void showStatus(String status)
	{
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return Collections.emptyIterator();
	}

} // end class AppletViewer
