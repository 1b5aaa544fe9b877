/*
 * Builds a Swing panel that shows log entries on a horizontal timeline. It has a legend column of
 * filter labels and agent names, a horizontally scrolling canvas with one row per agent, a footer
 * with hover details and a scale slider, and two text areas for the details of selected entries.
 * The legend, the timeline and the hit-testing methods share one row layout: two header rows of
 * LINE pixels, then LINE times max(agent count, 1) for each active filter. Any change to that
 * layout must be made in calculateDataHeight, calculateFilter, calculateAgent and both paint loops
 * together. Clicks on the timeline pass through calculateTime, calculateFilter and calculateAgent
 * to selectEntry or selectAltEntry, which keep the highlighted and althighlighted slots that
 * painting reads back along with the searched matches.
 */
package agent.simplest;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ViewerPanel extends JPanel implements MouseMotionListener, MouseListener, ChangeListener {
		// Text alignments understood by drawString
		static final int LEFT = 0, CENTER = 1, RIGHT = 2;
		/**
		 * Horizontal scale in pixels per time unit, kept within the slider's range of 1 to 10.
		 * TICKINC is the axis label spacing in time units, so with the default of 3 it is 50/3 =
		 * 16, which puts labels about 48 pixels apart.
		 */
		public int TICKWIDTH = 3;
		public int TICKINC = 50/TICKWIDTH;
		/**
		 * PAD is the gap drawString leaves at the aligned edge. LINE is the height of one agent
		 * row and of each header row.
		 */
		public final int PAD = 5, LINE = 15;		
		LogViewer viewer;
		LegendCanvas lc;
		TimelineCanvas tc;
		JLabel foot;
		JTextArea text1, text2;
		JScrollPane tcscroll, textscroll1, textscroll2;
		Point spot;
		JSlider widthslider;
		JSplitPane textsplit;
		/**
		 * Idle footer text that mouseExited restores. It is volatile because the background thread
		 * started in the constructor may replace it after the panel is shown.
		 */
		volatile String blank = " ";
		Color hilightcolor = new Color(225, 225, 225);
		Color althilightcolor = new Color(255, 255, 150);
		Color searchcolor = new Color(175, 255, 255);
		JTextField search;
		/**
		 * While true, each resize of the timeline scrolls it to its right end.
		 */
		boolean resizescroll = true;
		/**
		 * Slot picked with a left click, shown in text2. althighlighted is the slot picked with a
		 * right or middle click, shown in text1. Painting matches both by identity.
		 */
		LogViewerEntrySlot highlighted = null;
		LogViewerEntrySlot althighlighted = null;
		/**
		 * Slots holding the last search term. Painting gives them searchcolor only when no
		 * higher-priority background applies.
		 */
		protected Vector searched = new Vector();
		String helpText = "Brief Instructions:\n\n- Click on a token " +
				"to view its details.\n- Right-click a token to display " +
				"its details in the alternate (yellow) text area.\n\n" +
				"- Enter a term in the blue box followed by a return " +
				"to search all visible tokens.\n\n" +
				"- Drag the divider bar to change the text areas' viewing sizes.\n" +
				"- Right-click a text area to swap their arrangement.\n\n" +
				"- Use the slider bar above to change the viewing scale.\n" +
				"- See the menus for more options.";
						
		/**
		 * Places the legend and search box on the west, the timeline in a horizontally scrolling
		 * pane, and the footer and slider beneath them, with the split text areas filling the
		 * rest. text2 starts out showing the help text.
		 */
		public ViewerPanel(LogViewer v) {
			viewer = v;
			JPanel lp = new JPanel();
			lp.setLayout(new BorderLayout());				
			lc = new LegendCanvas(this, viewer);			
			search = new JTextField();
			search.setBackground(searchcolor);
			search.setText("Search Text");			
			lp.add(lc);
			lp.add(search, BorderLayout.SOUTH);
			
			tcscroll = new JScrollPane();
			tcscroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			// Vertical scrolling is off so the timeline rows stay level with the legend rows
			// beside the pane, which does not scroll.
			tcscroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);				
			tc = new TimelineCanvas(this, viewer);
			tcscroll.getViewport().add(tc);
			
			// The slider's initial value is the starting TICKWIDTH, and stateChanged applies each
			// later value.
			widthslider = new JSlider(JSlider.HORIZONTAL, 1, 10, TICKWIDTH);
			widthslider.addChangeListener(this);			
			foot = new JLabel(blank);
			JPanel tp = new JPanel();
			tp.setLayout(new GridLayout(1, 2));
			tp.add(foot);
			tp.add(widthslider);
			
			JPanel p = new JPanel();
			p.setLayout(new BorderLayout());
			p.add(lp, BorderLayout.WEST);
			p.add(tcscroll);
			p.add(tp, BorderLayout.SOUTH);

			textscroll1 = new JScrollPane();
			text1 = new JTextArea("\n\n\n");
			text1.setLineWrap(true);
			text1.setWrapStyleWord(true);
			text1.setEditable(false);
			text1.setBackground(althilightcolor);
			textscroll1.getViewport().add(text1);				
			
			textscroll2 = new JScrollPane();
			text2 = new JTextArea("\n\n\n");
			text2.setLineWrap(true);
			text2.setWrapStyleWord(true);
			text2.setEditable(false);
			text2.setBackground(hilightcolor);
			textscroll2.getViewport().add(text2);				
			text2.setText(helpText);
			
			textsplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, textscroll1, textscroll2);
			// A right click on the divider or on either text area toggles between side-by-side and
			// stacked panes. It then puts the divider at the midpoint of its allowed range, for
			// example 200 when that range runs from 0 to 400.
			MouseListener switcher = new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if ((e.getModifiers()&(InputEvent.BUTTON3_MASK)) != 0) {
						int o = textsplit.getOrientation();
						textsplit.setOrientation(o == JSplitPane.HORIZONTAL_SPLIT ?
																		 JSplitPane.VERTICAL_SPLIT :
																		 JSplitPane.HORIZONTAL_SPLIT);
						textsplit.setDividerLocation((textsplit.getMinimumDividerLocation()+
																					textsplit.getMaximumDividerLocation())/2);
					}
				}
			};
			textsplit.addMouseListener(switcher);
			text1.addMouseListener(switcher);
			text2.addMouseListener(switcher);
			JPanel sp = new JPanel();
			sp.setLayout(new BorderLayout());
			sp.add(p, BorderLayout.NORTH);
			sp.add(textsplit);
			
			setLayout(new BorderLayout());
			add(sp);
			tc.addMouseMotionListener(this);
			tc.addMouseListener(this);
			tc.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {}
			});
			// Enter with text in the box runs a search. Enter on an empty box passes null, which
			// only clears the previous matches and reports 0 matches found.
			search.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						if (search.getText().length() > 0) {							
							hilightMatches(search.getText());
						}
						else {
							hilightMatches(null);
						}
					}					
				}
			});
			// When the canvas grows, for example after a larger TICKWIDTH or a later finish time,
			// jumping to the scroll maximum keeps the latest times in view.
			tc.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					if (resizescroll) {
						JScrollBar scroll = tcscroll.getHorizontalScrollBar();
						scroll.setValue(scroll.getMaximum());
					}
				}
			});
			
			// Only the first focus clears the "Search Text" placeholder, so text typed later
			// survives focus changes.
			search.addFocusListener(new FocusAdapter() {
				boolean first = true;
				public void focusGained(FocusEvent e) {
					if (first) { 
						search.setText("");
					}
					first = false;
				}
			});
			
			this.setSize(300, 100);
			this.revalidate();				
			// Picks a random line from a remote list to show in the footer
			Thread t = new Thread() {
				// Runs off the event thread so a slow connection cannot hold up construction. The
				// chosen line reaches the screen only at the next mouseExited, because nothing
				// here sets the footer.
				public void run() {
					try {
						URL url = new URL("http://quotes.example/quotes");
						URLConnection con = url.openConnection();
						con.connect();
						Object content = con.getContent();
						if (content instanceof InputStream) {
							BufferedReader r = 
								new BufferedReader(
									new InputStreamReader((InputStream)content));
							String line;
							Vector lines = new Vector();
							// Any IOException, or an empty response, leaves the footer text as it
							// was; the response is closed either way.
							try {
								while ((line = r.readLine()) != null) {
									lines.addElement(line);
								}
							} finally {
								r.close();
							}
							if (lines.size() != 0) {
									// The index is uniform in [0, size). With 5 lines, nextInt(5)
									// picks one of 0 to 4.
									blank = (String)lines.elementAt(
										new Random().nextInt(lines.size()));
									blank = blank.trim();
							}
						}
					} catch (IOException e) {}							
				}
			};
			t.start();
		}
		
		/**
		 * Returns a new token key that reads this panel's LINE and drawString. The caller decides
		 * where to place it.
		 */
		public JPanel makeTokenLegend() {
			return new TokenCanvas(this, viewer);
		}
		
		/**
		 * Draws a key for each filter: its label at the left, and at x = 100 a sample of each
		 * token type followed by the type's name.
		 */
		static class TokenCanvas extends JPanel {
			LogViewer viewer;
			public TokenCanvas(ViewerPanel panel, LogViewer v) {
				this.panel = panel;				viewer = v;
			}
			public boolean isOpaque() { return true; }
			public void paintComponent(Graphics g) {
				int y = 0;
				int x = 100;
				Color c = g.getColor();
				
				g.setColor(Color.white);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(c);

				Enumeration e = viewer.getFilters();
				y += panel.LINE;
				while (e.hasMoreElements()) {																
					LogViewerFilter f = (LogViewerFilter)e.nextElement();
					panel.drawString(g, f.getLabel(), 0, y, LEFT);
					c = g.getColor();
					int type = 0;
					// A filter's type list ends at the first null. y advances between types but
					// not after the last one, so the separator is drawn on the last type's
					// baseline. For example, a filter with two types puts its rows at LINE and
					// 2*LINE, and the next filter starts at 3*LINE.
					while (f.getTokenType(type) != null) {
						f.drawTokenType(g, x, y, type);
						panel.drawString(g, f.getTokenType(type), x+10, y, LEFT);
						if (f.getTokenType(type+1) != null) {
							y += panel.LINE;
						}				
						type++;
					}
					g.setColor(c);
					if (e.hasMoreElements()) {
						c = g.getColor();
						g.setColor(Color.lightGray);
						g.drawLine(0, y, getWidth(), y);
						g.setColor(c);
					}
					y += panel.LINE;
				}
			}
			/**
			 * Counts one LINE per token type, or a single LINE for a filter with no types,
			 * matching how paintComponent advances. Width is at least 150, or 120 plus the widest
			 * type name.
			 */
			public Dimension getPreferredSize() {
				int w = 150;
				int h = 0;
				FontMetrics metrics = getFontMetrics(getFont());
				Enumeration e = viewer.getFilters();
				while (e.hasMoreElements()) {																
					LogViewerFilter f = (LogViewerFilter)e.nextElement();
					if (f.getTokenType(0) == null) h+= panel.LINE;
					int type = 0;
					while (f.getTokenType(type)!= null) {
						h+= panel.LINE;
						w = Math.max(w, 120+metrics.stringWidth(f.getTokenType(type)));
						type++;
					}
				}
				return new Dimension(w, h);			
			}
			public Dimension getMinimumSize() {
				return getPreferredSize();			
			}
			public Dimension getMaximumSize() {
				return getPreferredSize();			
			}
			private final ViewerPanel panel;
		}
		
		/**
		 * Left column that shows each active filter's label and, right-aligned in each agent's own
		 * colour, one agent name per row, lined up with the timeline's rows.
		 */
		static class LegendCanvas extends JPanel {
			LogViewer viewer;
			Graphics lastg;
			public LegendCanvas(ViewerPanel panel, LogViewer v) {
				this.panel = panel;
				lastg = null;				viewer = v;
			}
			public boolean isOpaque() { return true; }
			public void paintComponent(Graphics g) {
				// Adding the scroll pane's top inset shifts these rows down by the pane's border,
				// so they line up with the timeline drawn inside it. After the "Time" header and
				// two LINE steps, the first filter's baseline is 3*LINE below that offset, the
				// same baseline the timeline uses.
				int y = panel.LINE+panel.tcscroll.getInsets().top;
				lastg = g;				
				Color c = g.getColor();
				
				g.setColor(Color.white);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(c);
				
				panel.drawString(g, "Time", getWidth(), y, RIGHT);
				y += panel.LINE;
				Enumeration e = viewer.getFilters();
				y += panel.LINE;
				while (e.hasMoreElements()) {																
					LogViewerFilter f = (LogViewerFilter)e.nextElement();
					// An inactive filter takes back the LINE added after it, so it occupies no
					// rows, as in calculateDataHeight.
					if (!f.isActive()) {
						y -= panel.LINE;
					}
					else {
						panel.drawString(g, f.getLabel(), 0, y, LEFT);
						c = g.getColor();
						// The agents are read while holding the filter's monitor, the same lock
						// the timeline painting and hilightMatches take.
						synchronized(f) {
							for (Iterator ie = f.getEntryAgents();
										ie.hasNext();) {
										String agent = (String)ie.next();
										g.setColor(LogViewer.getColor(agent));
										panel.drawString(g, agent, getWidth()-1, y, RIGHT);
										if (ie.hasNext()) {
											y += panel.LINE;
									}
								}
							}
						g.setColor(c);
						if (e.hasMoreElements()) {
							c = g.getColor();
							g.setColor(Color.lightGray);
							g.drawLine(0, y, getWidth(), y);
							g.setColor(c);
						}
					}
					y += panel.LINE;
				}
			}
			/**
			 * Width is at least 125, or 20 plus the label width plus the agent name width for the
			 * widest pair, taken over every filter whether active or not. Height comes from
			 * calculateDataHeight so it matches the timeline.
			 */
			public Dimension getPreferredSize() {
				int w = 125;
				FontMetrics metrics = getFontMetrics(getFont());
				Enumeration e = viewer.getFilters();
				while (e.hasMoreElements()) {																
					LogViewerFilter f = (LogViewerFilter)e.nextElement();
					for (Iterator ie = f.getEntryAgents();
								ie.hasNext();) {
								String agent = (String)ie.next();
								w = Math.max(w, 20+metrics.stringWidth(f.getLabel())+
								metrics.stringWidth(agent));
						}
					}
				return new Dimension(w, panel.calculateDataHeight());			
			}
			public Dimension getMinimumSize() {
				return getPreferredSize();
			}
			public Dimension getMaximumSize() {
				return getPreferredSize();
			}
			private final ViewerPanel panel;
		}
		
		static class TimelineCanvas extends JPanel {		
			/**
			 * Left margin in pixels before the start time. The preferred width adds it on both
			 * sides.
			 */
			private int HINSET;
			LogViewer viewer;
			public TimelineCanvas(ViewerPanel panel, LogViewer v) {
				this.panel = panel;
				HINSET = 20;				
				viewer = v;				
				setAutoscrolls(true);
			}
			public boolean isOpaque() { return true; }			
			public boolean isFocusable() { return true; }
			public void paintComponent(Graphics g) {				
				int y = panel.LINE*2;

				int start = getStartTime();
				int finish = getFinishTime();
				
				Rectangle bounds = panel.tcscroll.getViewport().getViewRect();
				// calculateTime returns -1 outside the data range, so a view edge past the data
				// falls back to the start or finish time. Widening the window by 5 time units on
				// each side also draws tokens that are only partly visible.
				int vstart = calculateTime(bounds.x);
				if (vstart < 0) { vstart = start; }
				vstart -= 5;
				int vfinish = calculateTime(bounds.x+bounds.width);
				if (vfinish < 0) { vfinish = finish; }
				vfinish += 5;
				Color c = g.getColor();
				
				g.setColor(Color.white);
				g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
				g.setColor(c);

				if (getFinishTime() < 0) {
					panel.drawString(g, "No Data Found", getWidth()/2, getHeight()/2, CENTER);
					return;
				}

				// The axis runs from the start time to the finish time at TICKWIDTH pixels per
				// unit, offset by HINSET.
				g.drawLine(HINSET, y-panel.LINE*2/3, (finish-start)*panel.TICKWIDTH+HINSET, y-panel.LINE*2/3);

				// Start and finish are both rounded to multiples of TICKINC, so stepping back from
				// the finish lands exactly on the start. For example, with start 0, finish 48 and
				// TICKINC 16, ticks go at 48, 32, 16 and 0. Ticks outside the visible window are
				// skipped.
				for (int i = finish-start; i >= 0; i-=panel.TICKINC) {
					if (i+start < vstart-panel.TICKWIDTH ||
							i+start > vfinish+panel.TICKWIDTH) { continue; }
					g.drawLine(HINSET+i*panel.TICKWIDTH, y-panel.LINE/3, HINSET+i*panel.TICKWIDTH, y-panel.LINE+2);
					panel.drawString(g, String.valueOf(i+start), HINSET+i*panel.TICKWIDTH, y-panel.LINE, CENTER);
				}				
				c = g.getColor();
				g.setColor(Color.lightGray);
				// Grid lines fall on time multiples of 100 at or below the finish. With start 16
				// and finish 448, i takes 384, 284, 184 and 84, which are times 400, 300, 200 and
				// 100.
				for (int i = (int)(Math.floor(finish/100)*100)-start; i >= 0; i-=100) {
					g.drawLine(HINSET+i*panel.TICKWIDTH, y, HINSET+i*panel.TICKWIDTH, y+getHeight());
				}
				g.setColor(c);
				
				Enumeration e = viewer.getFilters();
				y += panel.LINE;
				while (e.hasMoreElements()) {																
					LogViewerFilter f = (LogViewerFilter)e.nextElement();
					if (!f.isActive()) {
						y -= panel.LINE;
					}
					else {
						synchronized (f) {
							for (Iterator ie = f.getEntryAgents();
								ie.hasNext();) {
								String agent = (String)ie.next();												
								TreeMap t = f.getEntries(agent);
								for (Iterator i = t.keySet().iterator();i.hasNext();) {
									Integer time = (Integer)i.next();
									if (time.intValue() < vstart ||
											time.intValue() > vfinish) { continue; }
									LogViewerEntrySlot v = (LogViewerEntrySlot)t.get(time);
									// Background priority is the left-click selection, then the
									// alternate selection, then the slot's own colour, then a
									// search match. With none of these, no box is drawn.
									Color back = null;
									if (v == panel.highlighted) {back = panel.hilightcolor;}
									else if (v == panel.althighlighted) {back = panel.althilightcolor;}
									else if (v.getColor() != null) {back = v.getColor();}
									else if (panel.searched.contains(v)) {back = panel.searchcolor;}								
									if (back != null) {
										c = g.getColor();
										g.setColor(Color.lightGray);
										// The box is centred on the token's x. With TICKWIDTH 3
										// and time minus start equal to 10, the border starts at
										// 20 - 3 + 30 - 1 = 46 and is 8 pixels wide, and the fill
										// sits one pixel inside it.
										g.drawRect(HINSET-3+(time.intValue()-start)*panel.TICKWIDTH-panel.TICKWIDTH/2, y-panel.LINE-1, panel.TICKWIDTH+5, panel.LINE+1);
										g.setColor(back);
										g.fillRect(HINSET-2+(time.intValue()-start)*panel.TICKWIDTH-panel.TICKWIDTH/2, y-panel.LINE, panel.TICKWIDTH+4, panel.LINE);
										g.setColor(c);
									}
									f.drawToken(g, HINSET+(time.intValue()-start)*panel.TICKWIDTH, y, f.getEntry(time, agent));
								}
								if (ie.hasNext()) {
									y += panel.LINE;
								}
							}
						}
						if (e.hasMoreElements()) {
							c = g.getColor();
							g.setColor(Color.lightGray);
							g.drawLine(0, y, getWidth(), y);
							g.setColor(c);
						}
					}
					y += panel.LINE;
				}
			}
			/**
			 * Adding half a tick rounds to the nearest time unit. With HINSET 20, TICKWIDTH 3 and
			 * start 0, x = 32 gives (32 - 20 + 1) / 3 = 4. Results outside the rounded
			 * start-to-finish range become -1, which callers read as no time.
			 */
			public int calculateTime(int x) {
				int time = (x-HINSET+panel.TICKWIDTH/2)/panel.TICKWIDTH+getStartTime();
				if (time >= getStartTime() && time <= getFinishTime()) {
					return time; 
				}
				else {
					return -1;
				}
			}
			public LogViewerFilter calculateFilter(int y) {
				int h = panel.LINE*2;
				Enumeration e = viewer.getFilters();
				while (y > h && e.hasMoreElements()) {
					LogViewerFilter f = (LogViewerFilter)e.nextElement();
					if (!f.isActive()) { continue; }
					h += panel.LINE*Math.max(f.getNumAgents(), 1);
					if (y < h) { return f; }
				}
				return null;
			}
			/**
			 * Inside the matching filter's band, h is advanced by one LINE before the first agent
			 * is tested, so each agent owns the LINE pixels above its baseline, the row it is
			 * painted in. A filter with no agents gives null.
			 */
			public String calculateAgent(int y) {
				int h = panel.LINE*2;			
				Enumeration e = viewer.getFilters();
				while (y > h && e.hasMoreElements()) {
					LogViewerFilter f = (LogViewerFilter)e.nextElement();
					if (!f.isActive()) { continue; }
					if (y < h+panel.LINE*Math.max(f.getNumAgents(), 1)) {
						if (f.getNumAgents() > 0) {
							h += panel.LINE;
							for (Iterator ie = f.getEntryAgents();
										ie.hasNext();) {
										String agent = (String)ie.next();
										if (y < h) { return agent; }
										h += panel.LINE;
							}
							continue;
						}
						else {
							return null;
						}
					}
					h += panel.LINE*Math.max(f.getNumAgents(), 1);
				}
				return null;			
			}			
			/**
			 * Rounds down to a multiple of TICKINC, so 37 becomes 32 when TICKINC is 16.
			 * getFinishTime always moves up to the next multiple, so 37 becomes 48 and 48 becomes
			 * 64.
			 */
			public int getStartTime() {
				 int time = viewer.getStartTime();
				 return time - time % panel.TICKINC;
			}
			public int getFinishTime() {				
				 int time = viewer.getFinishTime();				 
				 return time + panel.TICKINC - time % panel.TICKINC;
			}
			public Dimension getPreferredSize() {
				// For a span of 64 units at TICKWIDTH 3 this is 192 + 40 = 232 pixels. The width
				// never drops below 100.
				int w = Math.max((getFinishTime()-getStartTime())*panel.TICKWIDTH+HINSET*2, 100);
				return new Dimension(w, panel.calculateDataHeight());
			}
			public Dimension getMinimumSize() {
				return getPreferredSize();
			}
			public Dimension getMaximumSize() {
				return getPreferredSize();
			}
			private final ViewerPanel panel;
		}

		public void mouseReleased(MouseEvent e) {}		
		public void mouseEntered(MouseEvent e) {}
		/**
		 * A plain click selects into text2 through selectEntry. A right or middle click selects
		 * into text1 through selectAltEntry. Both search nearby times when the exact time has no
		 * slot.
		 */
		public void mouseClicked(MouseEvent e) {			
			int time = tc.calculateTime(e.getX());
			LogViewerFilter filter = tc.calculateFilter(e.getY());
			String agent = tc.calculateAgent(e.getY());
			boolean alt = false;
			if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0 ||
					(e.getModifiers() & MouseEvent.BUTTON2_MASK) != 0) { alt = true; }
			if (!alt) {
			  if (selectEntry(filter, time, agent)) { return; }
			  // Nearest-slot search after a miss. With TICKWIDTH 3 this tries offsets 1 to 4, the
			  // later time first. Each miss blanks the detail text, so a click that finds nothing
			  // leaves it empty.
			  for (int i = 1; i < 1+Math.ceil(10.0/TICKWIDTH); i++) {			
					if (selectEntry(filter, time+i, agent)) { return; }
			    else if (selectEntry(filter, time-i, agent)) { return; }		  
			  }			
			}
			else {
				if (selectAltEntry(filter, time, agent)) { return; }
				// Uses the same search radius as a plain click, but at each offset the earlier
				// time is tried first. Each miss blanks text1.
				for (int i = 1; i < 1+Math.ceil(10.0/TICKWIDTH); i++) {			
					if (selectAltEntry(filter, time-i, agent)) { return; }
				  else if (selectAltEntry(filter, time+i, agent)) { return; }		  
				}							
			}			
		}
		public void mouseExited(MouseEvent e) {
			foot.setText(blank);
		}
		/**
		 * Takes keyboard focus for the timeline canvas on any press.
		 */
		public void mousePressed(MouseEvent e) {
			tc.requestFocus();
			spot = e.getPoint();
		}
		public void mouseDragged(MouseEvent e) {
		}
		/**
		 * The slider reports intermediate values too, so the TICKWIDTH comparison skips events
		 * that do not change the scale.
		 */
		public void stateChanged(ChangeEvent e) {
			if (e.getSource() == widthslider &&
					TICKWIDTH != widthslider.getValue()) {
				Rectangle r = tcscroll.getViewport().getViewRect();
				// The centre of the view, scaled to the new width.
				r.x = (r.x+r.width/2)*widthslider.getValue()/TICKWIDTH;
				// A one-pixel-wide target makes scrollRectToVisible bring the scaled centre into
				// view. For example, a centre at 300 changes to 600 when the width goes from 3 to
				// 6.
				r.width = 1;
				TICKWIDTH = widthslider.getValue();
				// Recomputed so labels stay about 50 pixels apart: at width 10, labels fall every
				// 5 units. revalidate makes the canvas pick up a preferred width based on the new
				// scale.
				TICKINC = 50/TICKWIDTH;
				tc.revalidate();
				tc.repaint();
				tcscroll.getViewport().scrollRectToVisible(r);
			}			
		}
		/**
		 * Fills the footer from the hit-testing results under the pointer, using "-" for any part
		 * that is not found. An entry count appears only when a slot exists there and holds
		 * entries.
		 */
		public void mouseMoved(MouseEvent e) {
			int time = tc.calculateTime(e.getX());
			LogViewerFilter filter = tc.calculateFilter(e.getY());
			String agent = tc.calculateAgent(e.getY());
			int num = -1;
			if (filter != null) {
				Vector v = filter.getEntry(new Integer(time), agent);
				if (v != null) { num = v.size(); }
			}
			foot.setText(" Time: "+(time >= 0 ? String.valueOf(time) : "-")+
				"  Filter: "+(filter != null ? filter.getLabel() : "-")+
				"  Agent: "+(agent != null ? agent : "-")+
				(num > 0 ? ("  Entries: "+num) : ""));
		}
		/**
		 * Clears the colour of the previous matches and empties the list first, so a null term
		 * just removes them. Otherwise it scans every slot of each active filter and adds a slot
		 * once, at its first entry whose data contains the term. The count is shown in the footer
		 * and returned.
		 */
		public int hilightMatches(String text) {
			Enumeration e = searched.elements();
			while (e.hasMoreElements()) {				
				LogViewerEntrySlot v = (LogViewerEntrySlot)e.nextElement();
				v.setColor(null);
			}
			searched.clear();
			if (text != null) {
				e = viewer.getFilters();
				while (e.hasMoreElements()) {
					LogViewerFilter f = (LogViewerFilter)e.nextElement();
					if (!f.isActive()) { continue; }
					synchronized (f) {
					for (Iterator ie = f.getEntryAgents();
								ie.hasNext();) {
								String agent = (String)ie.next();												
								TreeMap t = f.getEntries(agent);
								for (Iterator i = t.keySet().iterator();i.hasNext();) {
									Integer time = (Integer)i.next();										
									LogViewerEntrySlot v = 
										f.getEntry(time, agent);
									Enumeration en = v.elements();
									while (en.hasMoreElements()) {
										LogViewerEntry le = (LogViewerEntry)en.nextElement();
										if (le.getData().indexOf(text) >= 0) {
											searched.addElement(v);
											break;
										}
									}
								}
						  }
						}
				}
			}
			tc.repaint();
			foot.setText(" "+String.valueOf(searched.size())+" matches found");
			return searched.size();
		}
		/**
		 * Drops the old alternate slot's colour and selection, then looks up the new one. text1
		 * changes only when a different slot is found, or is blanked when the time has none. A
		 * negative time or a null filter or agent leaves the text unchanged. The canvas is
		 * repainted only when the selection changed.
		 */
		public boolean selectAltEntry(
				LogViewerFilter filter, int time, String agent) {
			LogViewerEntrySlot old = althighlighted;
			JTextArea text = this.text1;
			JScrollPane scroll = textscroll1;			
			if (old != null) {
				old.setColor(null);
			}
			althighlighted = null;
			if (time >= 0 && filter != null && agent != null) {
				LogViewerEntrySlot v = filter.getEntry(new Integer(time), agent);
				if (v != null) {
					althighlighted = v;
					if (althighlighted != old) {
						text.setText(v.toString());
					}
				}
				else {
					text.setText("");
				}
			}
			if (old != (althighlighted)) {
					tc.repaint();
			}			
			return althighlighted != null;
		}
		/**
		 * Works like selectAltEntry on text2, and also calls deselect on the old slot's own filter
		 * and select on the filter passed in, so the filters can react to the selection.
		 */
		public boolean selectEntry(
				LogViewerFilter filter, int time, String agent) {				
			LogViewerEntrySlot old = highlighted;
			if (old != null) {
				old.getFilter().deselect(old, viewer);
				old.setColor(null);
			}
			highlighted = null;
			if (time >= 0 && filter != null && agent != null) {
				LogViewerEntrySlot v = filter.getEntry(new Integer(time), agent);
				JTextArea text = text2;
				JScrollPane scroll = textscroll2;			
				if (v != null) {
					highlighted = v;
					if (highlighted != old) {
						text.setText(v.toString());
					}
					filter.select(v, viewer);
				}
				else {
					text.setText("");
				}
			}
			if (old != highlighted) {
					tc.repaint();
			}			
			return highlighted != null;
		}
		/**
		 * y is the bottom of the text line and is raised by the descent so descenders stay above
		 * it. CENTER centres on x, LEFT starts PAD pixels right of x, and RIGHT ends PAD pixels
		 * left of x. For example, a 40-pixel string at x = 125 aligned RIGHT starts at 80.
		 */
		public void drawString(Graphics g, String s, int x, int y, int align) {
			FontMetrics metrics = g.getFontMetrics();
			int width = metrics.stringWidth(s);
			y -= metrics.getDescent();
			switch (align) {
				case CENTER: x -= (width/2); break;
				case LEFT: x += PAD; break;
				case RIGHT: x -= width+PAD; break;
			}
			g.drawString(s, x, y);
		}
		
		public int calculateDataHeight() {
			int h = LINE*2;
			Enumeration e = viewer.getFilters();
			while (e.hasMoreElements()) {																
				LogViewerFilter f = (LogViewerFilter)e.nextElement();
				if (!f.isActive()) { continue; }
				h += LINE*Math.max(f.getNumAgents(), 1);
		  }
			return h;
		}				
	}
