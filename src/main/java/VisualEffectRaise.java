/*
 * Loads the image named by the "image" parameter and animates it on a background thread, drawing
 * square tiles that look raised by random, drifting heights with gray shaded edges. init reads the
 * parameters and sets the registration flag from the "regcode" parameter and the page host. run
 * loads the image and grabs its pixels once, then loops paint, sleep and advancePixels.
 * advancePixels rewrites targetPixels each frame, and memorySource feeds that array into
 * sourceImage, which paint copies into the off-screen bufferImage. Mouse movement pauses the
 * effect, and clicks open the configured URL.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.Date;

public class VisualEffectRaise extends Applet
    implements Runnable
{

	Thread demoThread = null;
			String imageName;
			Image sourceImage = null;
			Image bufferImage = null;
			Graphics drawGraphics = null;
			int imageWidth;
			int imageHeight;
			MediaTracker imageLoader = null;
			MemoryImageSource memorySource = null;
			int sleepDelay = 50;
			boolean ready = false;
			boolean showCredit = false;
			String targetUrl = null;
			int maxHeight = 10;
			int squareSize = 20;
			int maxTilesX;
			int maxTilesY;
			int maxTiles;
			/**
			 * Current raise of each tile, indexed row-major by tile number and kept within
			 * 0..maxHeight once advancePixels has touched it.
			 */
			int squareHeight[];
			/**
			 * Untouched pixels of the loaded image; every frame is rebuilt from this array.
			 */
			int pixelData[];
			/**
			 * Frame pixels shared with memorySource, so writes here become the displayed image
			 * after newPixels().
			 */
			int targetPixels[];
			boolean userActivity = false;
			int frameBorder = 0;
			boolean isRegistered = false;
			/**
			 * Seconds left in the countdown window; any value above zero makes paint draw the
			 * countdown screen instead of the image.
			 */
			int unregTimeout = 0;
			int loadMode = 1;
			boolean unregClicked = false;
			
			public final void init()
			{	
				super.init();
				// Applet size is only a first guess; run replaces both values with the loaded
				// image's size.
				imageWidth = size().width;
				imageHeight = size().height;
				checkProgInfo();
				imageName = getParameter("image");
				// Integer.parseInt throws NumberFormatException for a missing or non-numeric
				// parameter, and a missing "url" throws on trim, so every parameter must be
				// present.
				loadMode = Integer.parseInt(getParameter("loading"));
				frameBorder = Integer.parseInt(getParameter("border"));
				sleepDelay = Integer.parseInt(getParameter("delay"));
				targetUrl = getParameter("url").trim();
				squareSize = Integer.parseInt(getParameter("blocksize"));
				maxHeight = Integer.parseInt(getParameter("maxraise"));
			} // end init


			public final void start()
			{
				if(demoThread == null)
				{
					demoThread = new Thread(this);
					demoThread.start();
				}
			} // end start

			
			public final void stop()
			{
				if(demoThread != null && demoThread.isAlive())
					demoThread.stop();
				// Clearing the field also ends run's loop, which runs only while the current
				// thread is demoThread.
				demoThread = null;
				System.gc();
			} // end stop

			
			public final void destroy()
			{
				if(bufferImage != null)
				{
					bufferImage.flush();
				}
				bufferImage = null;
				if(drawGraphics != null)
				{
					drawGraphics.dispose();
				}
				drawGraphics = null;
				System.gc();
			} // end destroy


			public final void run()
			{
				// Loading happens once, so a later start() after stop() reuses the pixels and
				// buffers.
				if(!ready)
				{
					Graphics g = getGraphics();
					if(loadMode == 1)
					{
						g.setColor(Color.white);
						g.fillRect(0, 0, imageWidth, imageHeight);
						g.setColor(Color.black);
						g.drawString("Loading \"" +imageName+ "\"...", 4, 29);
					}
					g.dispose();
	
					imageLoader = new MediaTracker(this);
	   				sourceImage = getImage(getDocumentBase(), imageName);
	    			imageLoader.addImage(sourceImage, 0);
					try
					{
			    		imageLoader.waitForAll();
					} catch(InterruptedException e) { }

					imageWidth = sourceImage.getWidth(this);
					imageHeight = sourceImage.getHeight(this);
 					resize(imageWidth, imageHeight); 
					pixelData = new int[imageHeight * imageWidth];
					targetPixels = new int[imageHeight * imageWidth];
					grabPixels();
					
					// Seeds the frame with the plain image so the first paint has content before
					// advancePixels runs.
					System.arraycopy(pixelData, 0, targetPixels, 0, (imageWidth * imageHeight));

					memorySource = new MemoryImageSource(imageWidth, imageHeight, targetPixels, 0, imageWidth);
					// Animated mode lets the newPixels() call in advancePixels push each frame to
					// the image.
					memorySource.setAnimated(true);
					sourceImage = createImage(memorySource);
					bufferImage = createImage(imageWidth, imageHeight);
					drawGraphics = bufferImage.getGraphics();				
					// Integer division drops partial tiles: a 150x100 image with squareSize 20
					// gives 7 by 5, so 35 tiles, and the rightmost 10 columns are never raised.
					maxTilesX = imageWidth / squareSize;
					maxTilesY = imageHeight / squareSize;
					maxTiles = (maxTilesX * maxTilesY) ;
					// One extra slot because advancePixels walks tile numbers from maxTiles down
					// to 0 inclusive.
					squareHeight = new int[maxTiles+1];
					
					for(int c = 0; c < maxTiles+1; c++)
					{
						// Starting heights fall in 0..maxHeight-1; with maxHeight 0 they are all
						// zero.
						squareHeight[c] = (int)(Math.random() * maxHeight);
					}
					ready = true;
				}
				
				System.gc();
				Graphics g = getGraphics();
				int gc = 0;
				while(Thread.currentThread() == demoThread)
				{
					// Forces a collection roughly every thousand frames.
					if(gc++ > 1000)
					{
						gc = 0;
						System.gc();
					}
					paint(g);
					try
					{
						Thread.sleep(sleepDelay);
					} catch(InterruptedException e) { }
					advancePixels();

					if(!isRegistered)
					{
						Date deadline = new Date();
			        	int min = deadline.getMinutes();
			        	// The window is the first 20 seconds of any minute divisible by ten; at
			        	// second 5 of such a minute unregTimeout becomes 15.
			        	if((min % 10) == 0 && deadline.getSeconds() <= 20)
			        	{
			        		unregTimeout = 20 - deadline.getSeconds();
							// Seconds 18 to 20 of the window open the page on each frame in that
							// span unless the countdown screen was clicked.
							if(unregTimeout < 3)
							{
			        			if(!unregClicked)
			        			{
									try
									{
										URL currentURL;
			
										String htmlString = "http://www.vendor.example/cgi-bin/unregistered.cgi?p=VisualEffectRaise";
										currentURL = new URL(getDocumentBase(), htmlString);
										getAppletContext().showDocument(currentURL);
									}
			
									catch (Exception e)
									{
										e.printStackTrace();
									}
			        			}
							}
			        	}
			        	else
			        	{
			        		// Leaving the window resets the countdown so paint returns to the
			        		// image.
			        		unregTimeout = 0;
			        	}
					}
					
				}
				g.dispose();

			} // end run
	
			
			public final synchronized void update(Graphics g)
			{
				// Painting directly without the default clear of the background avoids flicker
				// between frames.
				paint(g);
			} // end update

			
			public final synchronized void paint(Graphics g)
			{
				// Until run finishes loading, drawGraphics and bufferImage are still null.
				if (!ready) return;
				if(unregTimeout > 0)
				{
					drawGraphics.setColor(Color.black);
					drawGraphics.fillRect(0,0,imageWidth, imageHeight);
					drawGraphics.setColor(Color.white);

					String drawStrings[] = { "\"VisualEffectRaise\"", "by", "www.vendor.example", "Unregistered timeout: "+unregTimeout };
					
					int drawX = 0;
					// Lines start 30 pixels above the middle; with imageHeight 100 they land at y
					// 20, 36, 49 and 69.
					int drawY = imageHeight/2-30;
	
					for(int c = 0; c < 4; c++)
					{
					
						if (c == 0)
						{
							drawGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
						}
						else
						{
							drawGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
						}
						// Centers each line horizontally using the width in the font just set.
						drawX = (imageWidth - drawGraphics.getFontMetrics().stringWidth(drawStrings[c])) / 2;
						drawGraphics.drawString(drawStrings[c], drawX, drawY);
						
						// Extra space follows the title and the third line, and the countdown line
						// is drawn in yellow.
						if(c == 0)
						{
							drawY += 16;
						}
						else if(c == 2)
						{
							drawGraphics.setColor(Color.yellow);
							drawY += 20;
						}	
						else
						{
 							drawY += 13;
						}
					
					} 
					g.drawImage(bufferImage, 0, 0, this);

				}
				else
				{
				
					// double-buffer strategy
					if (sourceImage != null)
					{
						// sourceImage is by now the memory image built from targetPixels, not the
						// original file image.
						drawGraphics.drawImage(sourceImage, 0, 0, this);
		    		}
				
					if(frameBorder != 0)
					{
						drawGraphics.setColor(Color.gray);
						for(int c = 0; c < frameBorder; c++)
						{
							// Each pass insets the rectangle one more pixel, giving a border
							// frameBorder pixels thick.
							drawGraphics.draw3DRect(c,c, imageWidth-1-c*2, imageHeight-1-c*2, true);
						}
					}
					
					// draw label
					if(!isRegistered)
					{
						if(showCredit)
						{
							drawGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
							int drawX = 0;
							int drawY = 0;
							final String infoString = "VisualEffectRaise (C) vendor.example 2006";
							// Right-aligns the text 4 pixels inside the border at the bottom edge.
							drawX = imageWidth - drawGraphics.getFontMetrics().stringWidth(infoString) - 4 - frameBorder;
							drawY = imageHeight - 4 - frameBorder;
							drawGraphics.setColor(Color.blue);
							// Four copies offset by one pixel form a blue outline behind the white
							// text drawn last.
							drawGraphics.drawString(infoString, drawX, drawY-1);
							drawGraphics.drawString(infoString, drawX, drawY+1);
							drawGraphics.drawString(infoString, drawX-1, drawY);
							drawGraphics.drawString(infoString, drawX+1, drawY);
							drawGraphics.setColor(Color.white);
							drawGraphics.drawString(infoString, drawX, drawY);
						}
					}
	
					g.drawImage(bufferImage, 0, 0, this);
				}
			} // end paint


			private void advancePixels()
		    {
				int h = imageHeight;
				int w = imageWidth;
	
				// Restoring the original first keeps raises from piling up across frames.
				System.arraycopy(pixelData, 0, targetPixels, 0, (h * w));
				
				// While the mouse is over the applet, or when no whole tile fits across, the plain
				// image is shown.
				if(!userActivity && maxTilesX > 0)
				{
					// Tiles go from the highest number down, so each raised copy, shifted down and
					// right, is drawn over neighbors already finished.
					for(int tile = maxTiles; tile > -1; tile--)
					{
						
						int roll = (int)(Math.random() * 100);
						// With maxHeight above zero every tile is processed; with 0, roll above 50
						// picks 49 of 100 rolls and those tiles get a fresh raise of 1 to 10 each
						// frame.
						if(roll > 50 || maxHeight > 0)
						{
							// Row-major layout: tile 9 with maxTilesX 7 is column 2, row 1, so
							// pixel (40, 20) at squareSize 20.
							int tileX = tile % maxTilesX;
							int tileY = tile / maxTilesX;
	
							tileX *= squareSize;
							tileY *= squareSize;
							int raise = 0;
							if(maxHeight == 0)
							{
								raise = (int)(Math.random() * 10 + 1);
							}
							else
							{
								// Random walk: rolls 61..99 raise the tile, 0..39 lower it, 40..60
								// leave it, then the result is clamped.
								if(roll > 60) squareHeight[tile]++;
								else if(roll < 40) squareHeight[tile]--;
								
								if(squareHeight[tile] < 0)
								{
									squareHeight[tile] = 0;
								}
								else if(squareHeight[tile] > maxHeight)
								{
									squareHeight[tile] = maxHeight;
								}
							
								raise = squareHeight[tile];
							}
							
							if(raise > 0)
							{
								int c, c2;
								
								// Light band above the tile, each row shifted one pixel further
								// right to suggest a slanted top face.
								for(c2 = 0; c2 < raise; c2++)
								{
									for(c = 0; c < squareSize; c++)
									{
										if(tileX+c+c2 < w && tileY+c2 < h) setPixel(tileY+c2, tileX+c+c2, 220,220,220);
									}
								}
								// Darker band on the left, each column shifted one pixel further
								// down, for the side face.
								for(c2 = 0; c2 < raise; c2++)
								{
									for(c = 0; c < squareSize; c++)
									{
										if(tileX+c2 < w && tileY+c+c2 < h) setPixel(tileY+c+c2, tileX+c2, 170,170,170);
									}
								}
								
								// Copies the tile offset by raise on both axes; the bounds test
								// drops pixels that would leave the image.
								for(int dy = 0; dy < squareSize; dy++)
								{
									for(int dx = 0; dx < squareSize; dx++)
									{
										if(tileX+dx < w && tileY+dy < h && tileY+raise+dy < h && tileX+raise+dx < w)
										{
											// The tile's last row and column become a dark edge
											// instead of copied pixels.
											if(dx != squareSize-1 && dy != squareSize-1)
											{
												targetPixels[(tileY+dy+raise)*w + (tileX+dx+raise)] = pixelData[(tileY+dy)*w + (tileX+dx)];
											}
											else
											{
												setPixel(tileY+dy+raise, tileX+dx+raise, 120,120,120);
											}
										}
									}
								}
							}
						}
					}
				}
				// Without this call the displayed image keeps the previous frame's pixels.
				memorySource.newPixels();
		    } // end advancePixels
			
	
			// decodes a base-36 code by shifting each character back by the matching key character
			private String mixCode(String mstr, String ckey)
			{
				// For each input character it searches i in 0..35 whose shift by the current key
				// value gives that character and appends i as a base-36 digit; with key 'B' (11),
				// input 'C' yields '1'.
				char keyChar = 0;
				int keyVal = 0;
				int i2 = 0;
				int keyLen = 0;
				int keyPos = 0;
				String retString = "";
				keyLen = ckey.length();
				String protcode = mstr;
				int cvali = 0;
				protcode = protcode.toUpperCase();
				ckey = ckey.toUpperCase();
	
				for(int p = 0; p < protcode.length(); )
				{
					keyChar = ckey.charAt(keyPos);
					if(keyChar >= '0' && keyChar <= '9')
					{
						keyVal = keyChar - '0';
					}
					else if(keyChar >= 'A' && keyChar <= 'Z')
					{
						keyVal = 10 + (keyChar - 'A');
					}
	
					char pchar = protcode.charAt(p);
								
					for(int i = 0; i < 36; i++)
					{
						if((i + keyVal) % 36 < 10)
						{
							i2 = 48 + ((i + keyVal) % 36);
						}
						else
						{
							i2 = 'A' + (((i + keyVal) % 36) - 10);
						}
						if(pchar == ((char)i2))
						{
							cvali = i;
							keyPos++; keyPos %= keyLen; p++;
														
							if(cvali < 10)
							{
								retString += (char)(cvali + '0');
							}
							else
							{
								retString += (char)('A' + (cvali - 10));
							}
	
							break;
						}
					}
				}
	
				return retString;
			}
	
			
			// sums the base-36 values of the last lenLimit alphanumeric characters
			private int checksumOf(String str, int lenLimit)
			{
				int nlc = 0;
				int c1 = 0;
				// Scans from the end and skips characters outside 0-9 and A-Z, so lowercase is not
				// counted; "AB.C" with limit 2 gives 12 + 11 = 23.
				int len = str.length()-1;
				
				for(int c = len; c >= 0; c--)
				{
					if(str.charAt(c) >= 'A' && str.charAt(c) <= 'Z')
					{
						c1 += str.charAt(c)-'A'+10;
						nlc++;
					}
					else if(str.charAt(c) >= '0' && str.charAt(c) <= '9')
					{
						c1 += str.charAt(c)-'0';
						nlc++;
					}
					
					// The limit is tested after adding, so a limit of 0 still counts one
					// character.
					if(nlc >= lenLimit) break;
				}
				return(c1);
			}
			
	
			private void checkProgInfo()
			{
				String xcv = "";
				// A missing "regcode" parameter throws here, inside init.
				String regcodeString = getParameter("regcode").trim();
			
				String domainString = getDocumentBase().getHost().toUpperCase();
				
				if(xcv.length() > 5 && xcv.compareTo(regcodeString) == 0)
			    {
			    	isRegistered = true;
			    }
			    else if(checksumOf(domainString, 12) == 230)
			    {
			    	isRegistered = true;
			    }
			    else
			    {
					// Only 20-character codes are checked; after mixCode the digits split into
					// fixed-width numeric fields.
					if(regcodeString.length() == 20)
				    {
						regcodeString = mixCode(regcodeString, "VisualEffectRaise");
						int fixcode = 564;
	
						// A field that is not all digits throws NumberFormatException, which
						// leaves init.
						int checklength = new Integer(regcodeString.substring(0,2)).intValue();
						int checkvalue1 = new Integer(regcodeString.substring(2,5)).intValue();
						int sourcedate = new Integer(regcodeString.substring(5,7)).intValue();
						int fixedcode = new Integer(regcodeString.substring(7,10)).intValue();
						int checkvalue2hard = new Integer(regcodeString.substring(10,16)).intValue();
						int checkvalue2soft = new Integer(regcodeString.substring(16,20)).intValue();
	
						int x = 0;
						if(domainString.length() > 0)
						{
							// The first field sets how many trailing host characters the checksum
							// covers.
							x = checksumOf(domainString, checklength);
						}
						else
						{
							checkvalue2soft = 4444;
						}
	
						// Both the fixed field and the last field, compared with (4444 + fixedcode
						// * x) mod 10000, must match.
						if(fixcode == fixedcode && checkvalue2soft == (4444 + fixedcode * x) % 10000)
						{
							isRegistered = true;
						}
				    }
		        }
	       	   	System.out.println("proginfo: " + domainString + " " + regcodeString);
			}// end checkProgInfo
			
			
	 		public final boolean mouseDown(Event evt, int x, int y)
			{

		        URL currentURL;

				// A click on the countdown screen opens the page in a new window and stops run
				// from opening it again.
				if (unregTimeout > 0)
				{
						try
						{
							String htmlString = "http://www.vendor.example/cgi-bin/unregistered.cgi?p=VisualEffectRaise";
							currentURL = new URL(getDocumentBase(), htmlString);
							getAppletContext().showDocument(currentURL, "_blank");
						}
		
						catch (Exception e)
						{
							e.printStackTrace();
						}
		        		unregClicked = true;
					return(true);
				}

				// A target starting with "none" in any case disables the link; other values are
				// resolved against the document base.
				if(!targetUrl.toUpperCase().startsWith("NONE"))
				{
					try
					{
						currentURL = new URL(getDocumentBase(), targetUrl);
						getAppletContext().showDocument(currentURL);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				return true;
			}

			
			public final boolean mouseExit(Event evt, int x, int y)
			{
				// Leaving the applet resumes the tile animation and hides the corner text.
				userActivity = false;
				showCredit = false;
				if(!isRegistered)
				{
					showStatus("VisualEffectRaise (C) vendor.example 2006");
				}
				else
				{
					showStatus("");
				}
				return true;
			}

			public final boolean mouseMove(Event evt, int x, int y)
			{
				// While the mouse moves over the applet, advancePixels shows the plain image and
				// paint adds the corner text unless registered.
				userActivity = true;
				showCredit = true;
				if(!targetUrl.toUpperCase().startsWith("NONE"))
				{
					showStatus(targetUrl);
				}
				else
				{
					showStatus("");
				}
				return true;
			}

		
			private void grabPixels()
			{
				PixelGrabber imagePixels;
				// Fills pixelData row-major with a scan width of imageWidth; the array must be
				// allocated and the image loaded first, and an interrupt leaves it partly filled.
				imagePixels = new PixelGrabber(sourceImage, 0, 0, imageWidth, imageHeight, pixelData, 0, imageWidth);
				
				try
				{
					imagePixels.grabPixels();
				} catch(InterruptedException e){ }
			} 


	  		public final void setPixel(int y, int x, int r, int g, int b)
			{
				// Takes the row before the column, writes a fully opaque color and checks no
				// bounds, so callers must.
				targetPixels[y*imageWidth+x] = new Color(r, g, b).getRGB();

			}


			public final Dimension preferredSize()
			{
				// Reports the loaded image's size once run has resized the applet.
				return(new Dimension(imageWidth, imageHeight));
			} // end preferredSize
			


} // end class VisualEffectRaise
