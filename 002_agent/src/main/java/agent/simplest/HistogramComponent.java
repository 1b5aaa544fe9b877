package agent.simplest;

import java.util.Vector;

/**
 * <P>
 * This agent component is responsible for drawing a very simple
 * Histograms.
 *
 * <P>
 * <UL>
 * <LI><<it>Implementation</it>> <<it>Module</it>> <strong>HistogramComponent</strong>
 * <LI>Module Dependencies: None
 * <LI>Persistent Data: histogram, zero_label, x_label, y_label
 * <LI>Property Dependencies: None.
 * </UL>
 */
public class HistogramComponent extends java.awt.Panel {

    protected int data[];    // The data we are creating the histogram for.
    protected String labels[]; // Used to replace string labels.

    protected java.awt.Graphics graphics; // Currently unused.
    protected Vector lines;  // Vector of lines to help in re-drawing the histogram.
    protected String zero_label; // Starting label for the graph
    protected String x_label; // X-axis label
    protected String y_label; // Y-axis label

    protected int width;     // Total width of the histogram area.
    protected int height;    // Total height of the histogram area.
    protected int histo_width; // Width of the actual histogram bars.
    protected int histo_height; // Height of the actual histogram bars.

    protected java.awt.Image offscreen; // The offscreen buffer that is copied to the window
                                        // to display our work.

    /**
     * Default constructor for histogram.
     */
    public HistogramComponent() {
	this(null, 300, 100);
    }

    /**
     * Constructor for histogram.  This calls the class with specifics about
     * the plots in mind.
     * @param d the histogram we want to display
     * @param w the width of the display area
     * @param h the height of the display area
     */
    public HistogramComponent(int d[], int w, int h) {
	data = d;
	labels = null;

	// A zero size falls back to 1000 by 700, yet setBounds below still receives the raw arguments.
	if (w != 0) width = w;
	else width = 1000;

	if (h != 0) height = h;
	else height = 700;

	// Bars use 80% of each dimension, leaving a 10% margin on every side, e.g. width 300 gives a
	// bar area of 240 starting at x 30.
	histo_width = (int) Math.round(width * 0.8);
	histo_height = (int) Math.round(height * 0.8);
	lines = new Vector(histo_width, histo_width); // Output Lines

	zero_label = new String("0");
	x_label = new String("X");
	y_label = new String("Y");

	// Usually Layout Manager takes care of this
	setBounds(0, 0, w, h);

	makeOffscreen();
    }

    /**
     * Returns a String containing the label to use at the classe
     * <i>n</i>.
     * @param classe the class or value of the x position
     * @return a String label
     */
    public String getXLabel(int classe) {
	if ((labels != null) && (classe < labels.length)) {
	    return labels[classe];
	}
	return classe+"";
    }

    /**
     * Returns the maximum data point in the provided histogram.
     * @param d the histogram
     * @return the maximum in the histogram
     */
    public int getMax(int d[]) {
	if (d.length != 0) {
	    int i, max = d[0];
	    for (i = 1; i < d.length; i++) {
		max = Math.max(max, d[i]);
	    }
	    return max;
	} else {
	    return 0;
	}
    }

    /**
     * Draw the histogram in the drawing area.  This makes sure that the
     * image is available, plots the histogram into the offscreen buffer
     * and repaints the component.
     */
    public synchronized void drawHisto() {
	// Centralize all this stuff
	makeOffscreen();
	// Each drawing starts afresh, so a redraw replaces the bars and axes of the one before.
	resetHistogramLines();

	int i, x, y;
	float bar_height;
	int x_start_axis = (int) Math.round(width * 0.1);
	int y_end_axis   = (int) Math.round(height * 0.1);
	int x_end_axis   = histo_width + x_start_axis;
	int y_start_axis = histo_height + y_end_axis;

	if (data != null) {
	    int max = getMax(data);
	    if (max != 0) {
		for (i = 0; i < data.length; i++) {
		    // Bars are spread evenly across the area by index, e.g. 4 values over 240 put x at 30,
		    // 90, 150 and 210.
		    x = (int) (histo_width * i / data.length) + x_start_axis;
		    // Heights scale to the largest value, so the tallest bar reaches the top of the bar
		    // area.
		    bar_height = (float) histo_height * data[i] / max;
		    y = (int) (y_start_axis - bar_height);
		    lines.addElement(new Line(x, y_start_axis, x, y, java.awt.Color.red, data[i]+"", getXLabel(i), java.awt.Color.black));
		}
	    }
	}
	// Add the axes back into the lines.
	lines.addElement(new Line(x_start_axis, y_start_axis,
				  x_start_axis, y_end_axis, java.awt.Color.black, "", java.awt.Color.black));
	lines.addElement(new Line(x_start_axis, y_start_axis,
				  x_end_axis,   y_start_axis, java.awt.Color.black, "", java.awt.Color.black));

	// These labels replace any set earlier, so each redraw restores "Observer" and "Count".
	zero_label = new String("0");
	x_label = new String("Observer");
	y_label = new String("Count");

	// Draw into the component; before it is displayable there is no buffer yet, and the
	// first paint makes one and draws these lines into it.
	if (offscreen != null) updateOffscreen(offscreen.getGraphics());
	repaint();
    }

    /**
     * Sets the histogram to be converted and drawn.
     * @param d an integer histogram
     */
    public synchronized void setHistogramData(int d[]) {
	data = d;
	resetHistogramLines();
    }

    /**
     * Set the labels to use instead of integers
     * @param l the list of labels for each integer
     */
    public synchronized void setHistogramLabels(String l[]) {
	labels = l;
    }

    /**
     * Reset the lines to draw for the histogram.
     */
    public void resetHistogramLines() {
	lines.removeAllElements();
	lines.trimToSize();
    }

    /*===================================================================*
     *   AWT METHODS                                                     *
     *===================================================================*/

    public java.awt.Dimension getPreferredSize() {
	return new java.awt.Dimension(width, height);
    }

    public void setSize(java.awt.Dimension d) {
	width = d.width;
	height = d.height;
	histo_width = (int) Math.round(width * 0.8);
	histo_height = (int) Math.round(height * 0.8);
	lines = new Vector(histo_width, histo_width);
	setBounds(0, 0, width, height);
	makeOffscreen(true);
	drawHisto();
    }

    /**
     * Creates the off-screen drawable image to be used for double
     * buffering. The off-screen image will have the same size as the
     * histogram's panel.
     */
    public void makeOffscreen() { makeOffscreen(false); }
    public void makeOffscreen(boolean force) {
	// A change in actual size re-enters through setSize, which forces a new buffer and redraws.
	if ((getSize().width != width) || (getSize().height != height)) {
	    setSize(getSize());
	}
	if (force || (offscreen == null)) {
	    // We can't create the buffer if the component is not yet
	    // visible. Wait until we get a paint request.
	    offscreen = createImage(width, height);
	    // If we have created the image, update the graph.
	    repaint();
	}
    }

    /**
     * This simply copies the image over to the screen.
     */
    public void paint(java.awt.Graphics g) {
	makeOffscreen();
	g.drawImage(offscreen, 0, 0, null);
    }

    /**
     * This just upates the offscreen buffer and calls paint.
     * @param g the onscreen graphics we write to
     */
    public void update(java.awt.Graphics g) {
	// We update the graph into the offscreen and copy it at once to 
	// the screen. We do this here to avoid flashing.
	updateOffscreen(offscreen.getGraphics());
	paint(g);
    }

    /**
     * This actually draws the histogram off-screen in order to create
     * the offscreen image for the component.
     * @param g the graphics we are drawing to
     */
    public synchronized void updateOffscreen(java.awt.Graphics g) {
	if (lines.size() != 0) {
            // Each bar's half width comes from the line count, axes included, e.g. 240 wide with 4
            // lines gives offset 30.
            int offset = histo_width / (2 * lines.size());
	    int i;

	    // Blank graph area.
	    g.setColor(getBackground());
	    g.fillRect(0, 0, width, height);
            int y_pos;
            for (i = 0; i < lines.size() - 2; i++) {
                Line l = (Line)lines.elementAt(i);
                g.setColor(l.color);
                g.fillRect(l.x1 - offset, l.y2, 2*offset, l.y1 - l.y2);
                g.setColor(l.lc);
                if (l.value != null) {
                    g.setFont(new java.awt.Font("Helvetica", java.awt.Font.PLAIN, 14));
                    g.drawString(l.value, l.x2 - g.getFontMetrics().stringWidth(l.value) / 2, l.y2 - 10);
                }
                g.setFont(new java.awt.Font("Helvetica", java.awt.Font.PLAIN, 8));
                if (i < lines.size() - 2) {
                    if (l.label != null) {
                        if (g.getFontMetrics().stringWidth(l.label) <= 2 * (histo_width / lines.size())) {
                            // Labels alternate between two heights so neighbouring labels overlap
                            // less; labels too wide are replaced by the index.
                            if (i % 2 == 0) y_pos = l.y1 + 20;
                            else y_pos = l.y1 + 30;
                            g.drawString(l.label, l.x2 - g.getFontMetrics().stringWidth(l.label) / 2, y_pos);
                        } else {
                            g.drawString(i+"",l.x2 - g.getFontMetrics().stringWidth(i+"") / 2, l.y1 + 20);
                        }
                    } else {
                        g.drawString(i+"",l.x2 - g.getFontMetrics().stringWidth(i+"") / 2, l.y1 + 20);
                    }
                }
            }
	    // The final two entries are drawn as plain lines, since they are the axes added at the end
	    // of drawHisto.
	    for(i = lines.size() - 2; i < lines.size(); i++) {
		// The two axes.
		Line l = (Line)lines.elementAt(i);
		g.setColor(l.color);
		g.drawLine(l.x1, l.y1, l.x2, l.y2);
	    }
	    g.setColor(java.awt.Color.red);
	    g.setFont(new java.awt.Font("Helvetica", java.awt.Font.PLAIN, 14));
	    int x_start_axis = (int) Math.round(width * 0.1);
	    int y_end_axis   = (int) Math.round(height * 0.1);
	    int x_end_axis   = histo_width + x_start_axis;
	    int y_start_axis = histo_height + y_end_axis;
	    g.drawString(y_label, 
			 x_start_axis - (g.getFontMetrics().stringWidth(y_label) / 2), 
			 y_end_axis);
	    g.drawString(zero_label, 
			 x_start_axis - 20, 
			 y_start_axis);
	    g.drawString(x_label, 
			 x_end_axis,
			 y_start_axis);
	}
    }

    /**
     * This nested class is just a way for me to keep track of data
     * points along with labels and a legend.
     */
    static class Line implements java.io.Serializable {
        public int x1, y1, x2, y2;
        public java.awt.Color color;
	public String value;
	public String label;
	public java.awt.Color lc;

	/**
	 * The value is shown above the bar and the label below it; lc is their text colour.
	 */
	public Line(int x1, int y1, int x2, int y2, java.awt.Color c, String v, String l, java.awt.Color lc) {
	    this(x1, y1, x2, y2, c, v, lc);
	    this.label = l;
	}

        public Line(int x1, int y1, int x2, int y2, java.awt.Color c, String v, java.awt.Color lc) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            color = c;
	    this.value = v;
	    this.lc = lc;
        }
    }
}
