package beldetia.marvin.common.swing;

import beldetia.marvin.io.MPropHandlerUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

/**<PRE>
 *
 * A button that can show a molecule or an icon.
 *
 *	MolButton(String label)
 *	MolButton(String label, int mode)
 *		Constructs a MolButton with given behaviour and label
 *
 *
 * MolButton may be used in three modes:
 *	ONESTATE (default): when the button is pressed it shows a temporary
 *			active state but does not become latched thereafter.
 *	TWOSTATE: pressing the button once latches it into the
 *			down state, pressing again puts it back to up.
 *			Depression may be forced externally by calling
 *			setSelected(true/false).
 *	NOTOGGLE: clicking on selected buttons is ignored.
 *	A label may be added optionally: it will be shown above the icon.
 *		setText(String)
 *
 *
 * IMAGES
 *		setIcon(Image)
 *		setIcons(String[])
 *	There are two states for a button: UP and DOWN. A further state,
 *	MOUSEOVER, is used while the pointer is over the button.
 *
 *
 * MOLECULES
 *
 * A MolButton may be associated with a molecule. If so molecule is drawn into
 * the button surface if no icon is specified.
 *		setMol(Molecule m)
 *		Molecule getMol()
 * Returns a reference to the molecule
 *
 *		setPainter(MolPainter)
 * Associates a user chosen painter. Before every paint it is scaled down
 * as necessary to fit the image to the size of the MolButton surface.
 *
 *		getPainter()
 * Returns the associated painter.
<PRE>
**/

public class MolButton extends AbstractButton 
	implements MouseListener,MouseMotionListener {
	
	private static final long serialVersionUID = -1042182748993396025L;

	// : Icon foreground colours for the enabled and disabled states
	protected static final int ICONBLACK_ENABLED=0xff000000;
	protected static final int ICONBLACK_DISABLED=0x7f000000;

	public static final int
		LABEL	=0x01,
		NOHIDDEN3D = 0x02;

	public static final int
		ONESTATE = 0,
		TWOSTATE = 1,
		NOTOGGLE = 2;

	/**
	 *States of the button
	**/
	public final static int DOWN=0x01,
		MOUSEOVER=0x02, DISABLED = 0x04;

	/**
	 * Storage required for the vector of cached fonts.
	**/
	public final static Vector<Font> fontcache = new Vector<Font>();


	private boolean wasDownBeforePress;
	//this random generator is used by mkCross
	private static Random rnd = new Random();

	private Dimension	reqsize	= null;

	/* ============================================================
	 *		Descriptions and mouseover handling, the constructor
	 * ============================================================
	 * 
	 * Drawing style: LABEL or NOHIDDEN3D
	 *		NOHIDDEN3D: the button looks raised even if not pressed
**/
	private int style = 0;
	private String[] descriptions = new String[2];
	private int state=0,prevstate = -1;	//depressed etc
	private int ptrx,ptry;
	private boolean dragged;
	private int downx,downy;
	private boolean msdown;

	private int[] crossX = new int[8];
	private boolean crossreq = false;
	private int cbsize = 0;

	private String[] label = new String[4];//multiple describable states have their own text

	private String labelg;
	private int labelascent,labelwidth,labelheight;
	private boolean haslabel;
	private int behaviour = 0;

	private transient Image[] icons;
	private String[] iconData = new String[8];

	private Molecule theMolecule ;
	private DPoint3 molcenter;

	private int[] iconleft = new int[4];
	private int[] icontop = new int[4];
	private int iconwidth,iconheight;
	private MolPainter painter = null;
	private boolean rotatable;
	private int rotdelay=-1;
	private double rotdphi;
	private long timetorotate;

	private boolean rotmode=false;
	private boolean rotshown,rotshown_lastmove;
	private double rotphi,rotphic,rotphi0;

	private transient CTransform3D transformMatrix = new CTransform3D();

	
	private static int depth = 2;
	
	//MolButton's constructor.
	public MolButton(String buttonLabel) {    

		// An empty label means no label; null leaves the label slots null but still sets haslabel.
		if (buttonLabel != null && buttonLabel.length()==0) {
			Arrays.fill(label, null);
			labelg=null;
			haslabel = false;
		}
		else {
			Arrays.fill(label, buttonLabel);
			labelg=buttonLabel;
			haslabel = true;

		}

		addMouseListener(this);
		addMouseMotionListener(this);
		initTransient();
		setModel(new JToggleButton.ToggleButtonModel());

	}
	
	
	/**
	 * The MolButton constructor
	 * 
	 *@param buttonLabel - the String that shows up on the MolButton by default
	 *@param b - the behaviour of the button
	**/
	
	public MolButton(String buttonLabel,int b) {
		this(buttonLabel);
		behaviour = b;
	}


	/* ==============================================================
	 *		Changing Appearance
	 * ==============================================================
	 * 
	**/
/* ----------------- Descriptions ----------------*/

	/**
	 * Sets descriptions to be displayed when the corresponding button is
	 * selected.
	 *
	 * @param description	The description when not selected.
	 * @param altDescription The description when selected.
	 *
	**/
	public final void setDescriptions(String description, String altDescription) {
		descriptions[0] = description;
		descriptions[1] = altDescription;

	}

/* ---------------Behaviour-----------------------*/

	public final void setBackground(Color c) {
		super.setBackground(c);
		MolPainter p = painter;
		if(p!=null) {
			p.setBackground(c);
			repaint();
		}
	}

	public final void setFont(Font f) {
		super.setFont(f);
		geom();
	}

	public final void setStyle(int style) {
		this.style = style;
	}
	
	public final int getDispopts() {
		MolPainter p = painter;
		return (p!=null?p.getCommon().getDispopts():0);
	}
	
	public final void setDispopts(int x,int mask) {
		MolPainter p = painter;
		if(p!=null) {
			MolPainterCommon c = p.getCommon();
			int opts0 = c.getDispopts();
			c.setDispopts(x,mask);
			if(opts0!=c.getDispopts()) repaint();
		}
	}

	public final synchronized boolean hasIcon() {
		return icons[0]!=null||theMolecule!=null&&painter!=null;
	}
	

/* ===============================================================
 *		toggle button implementation
 * ===============================================================
**/

	public final int getBehavior() {
		return behaviour;
	}
	
	public final void setBehavior(int b) {
		behaviour = b;
	}

	public final synchronized void setSelected(boolean v) {
		// Uses the style bits, not behaviour, to decide; bit 0 of state is DOWN.
		if((style & TWOSTATE)==0 && ((state & 1)!=0) != v) {
			if(v) {
				// Selecting goes through doClick so listeners see an action; deselecting only
				// changes the model.
				doClick();
			}
			else {
				super.setSelected(v);
			}
			if(v) {state |= 1;mkCross();}
			else state &= ~1;
			// Repaints only when the state really changed since the last repaint.
			if(state!=prevstate) repaint1();
		}
	}

	//set the the button to disabled: can not be pressed
	public final boolean isEnabled() {
		return (state & 4)==0;
	}
	public final synchronized void setEnabled(boolean e) {
		if(e) state &= ~4;
		else state |= 4;
		if(state!=prevstate) repaint1();
	}

/* ==================================================================
 *		label and description and its behaviour
 * ==================================================================
 * 
 * 
 *		setText(String label)
 * Changes text to be displayed on a button
 * 
**/
	public final String getText() {
		return label[0];
	}

	public final void setText(int state,String buttonLabel) {
		boolean needinvalidate;
		synchronized(this) {
			if(buttonLabel!=null && buttonLabel.length()==0) {
				label[state] =  null;
				// Setting state 0 or 1 also sets its mouseover variant, slot state|2.
				label[state|2] =  null;
			}
			else {
				label[state] = buttonLabel;
				label[state|2] = buttonLabel;
			}
			haslabel = label[0]!=null || label[1]!=null;

			int maxi=0,maxw=-1;
			Font f = getFont();
			
			if(f!=null) {
				FontMetrics fm = getFontMetrics(f);
	
				for(int i=0;i<label.length;i++) {
					String s = label[i];
					if(s!=null) {
						int w = fm.stringWidth(s);
						if(w>maxw) {
							maxw = w;
							maxi = i;
						}
					}
				}
			}
			// Reference comparison: invalidates only when the widest label is a different string
			// object.
			if(label[maxi] != labelg) {
				labelg =  label[maxi];
				needinvalidate = true;
			}
			else
				needinvalidate = false;
			
		}
		if(needinvalidate) invalidate();
		repaint();
	}
	public final void setText(String buttonLabel) {

		synchronized(this) {
			if(buttonLabel!=null && buttonLabel.length()==0) {
				Arrays.fill(label, null);
				labelg=null;
				haslabel = false;
			}
			else {
				Arrays.fill(label, buttonLabel);
				labelg=buttonLabel;
				haslabel = true;
			}
		}
		invalidate();
		repaint();
	}

/** Returns the description for the current state of the button
	**/
	public final synchronized String getDescription() {
		return ((state & 1)!=0 && behaviour!=0) ? descriptions[1] : descriptions[0];

	}


	public final void setRotDelay(int delay) {
		rotdelay=delay;
	}

	public double getRotDiff() {
		return rotdphi;
	}

	public final void setRotDiff(double phi  /* in radian */) {
		rotatable = phi!=0.0;
		rotdphi=phi;
	}

	public final synchronized Dimension getMinimumSize() {
		int d = 2*depth, w1,h1,w2,h2,h;

		w1=h1 = 0;
		geom();
		if(haslabel) {
			w1=labelwidth;
			h1=labelheight;
		}
		else if(behaviour!=0 && !hasIcon()) {
			w1=h1=d+cbsize;
		}

		w2=h2=0;
		if(icons[0]!=null) {
			w2=icons[0].getWidth(null);
			h2 = icons[0].getHeight(null);
		}
		else if(theMolecule!=null && painter!=null) {
			Rectangle bounds = painter.getBounds();
			w2= bounds.width;
			h2 = bounds.height;
		}

		h = h1+h2;
		if(h<labelheight) h=labelheight;

		// A requested size overrides the computed one, but geom still runs first to refresh label
		// sizes.
		return reqsize!=null? reqsize : new Dimension(
				(w1>w2?w1:w2)+d, h+d);
	}

	public final synchronized void setReqSize(Dimension d) {
		reqsize=d;
	}

	//sets the same image for every state
	
	public final void setIcon(Image ico) {
		for (int i = 0; i < icons.length; i++) {
			icons[i] = ico;
		}
	}

	public final synchronized void setIcons(String[] iconData) {
		// A null entry other than the first falls back to the first icon string, so every state
		// set by the caller has an image.
		for (int i = 0; i < iconData.length; i++) {
			this.iconData[i] = (iconData[i] == null && i != 0) ? 
				iconData[0] : iconData[i];
		}
		// States not given by the caller copy the entry of the same state without its highest
		// state bit, so hover and disabled states fall back to the plain up or down icon.
		for (int i = iconData.length; i < 8; i++) {
			this.iconData[i] = this.iconData[i & ~Integer.highestOneBit(i)];
		}
		initTransient();
	}

/*------------------------ Molecule handling ------------------*/

	/**
	 * If icon is set for the MolButton, molecule is ignored, no painting
	 * occurs in that case.
	 * Stores the molecule with the MolButton. Only the reference is stored.
	 * A "rotation.unit" property (in degrees) makes the molecule rotatable.
	 *@see MolPainter
	**/
	public synchronized void setMol(Molecule m) {
		theMolecule = m;
		if(m!=null) {
			molcenter = m.getGraphUnion().calcCenter();
			double dphi = 0;
			try {
				Object property = m.getPropertyObject("rotation.unit");
				String s = property instanceof MProp ?
					new MPropHandlerUtil().convertToString((MProp) property, null) : null;
				if(s!=null) {
					// The property is in degrees; 90 becomes about 1.571 radians. Bad or missing
					// values leave rotation unchanged.
					dphi = Double.valueOf(s).doubleValue() * (Math.PI/180.0);
				}
			}
			catch (Exception ex) {
			}
			// Tiny or negative steps are ignored, so rotation stays off.
			if(dphi>1.0E-6) {
				setRotDiff(dphi);
			}
		}
	}
	

	public final MolPainter getPainter() {
		return painter;
	}
	
	/**
	 * (Re)associate user chosen painter with the MolButton's molecule to use. It is scaled
	 * down when needed to fit the surface of the MolButton and the molecule is painted there.
	 *@param painter the painter to use, or null
	**/
	public final synchronized void setPainter(MolPainter painter) {
		this.painter=painter;
		// The painter is set to centre the drawing in the button.
		if(painter!=null) painter.setCentralized(true);
	}
	

	public Molecule getMol() {
		return theMolecule;
	}

	/**
	 * Returns the requested size if one was set, otherwise the minimum size.
	**/
	public final synchronized Dimension getPreferredSize() {
		return reqsize!=null? reqsize : getMinimumSize();
	}


	//delegates painting to update()
	public final void paint(Graphics g) {
		update(g);
	}

	public final void update(Graphics g) {

		Dimension dim = getSize();
		int width = dim.width;
		int height = dim.height;
		paint(g,width,height,depth);
	}
	
	
	public static void packParentWindow(JComponent p) {
		if(p!=null) {
			p.revalidate();
		}
	}

/* paint utilities*/
	final void drawSurf(Graphics g,int width,int height) {
		int s = state;
		boolean h3d = (style & NOHIDDEN3D)==0;
		boolean up = (s & DOWN)==0;
		boolean mo = (s & MOUSEOVER)!=0;
		boolean realcb = behaviour!=0 && !hasIcon() && !haslabel;

		int d = 0;
		
		// The 3D border is drawn only when not flat or disabled, and when pressed, hovered or
		// NOHIDDEN3D is set; a plain check box gets it only while hovered and not pressed.
		if ((style & 1) == 0 && (s & DISABLED) == 0 &&
				(!h3d || !up || mo) &&
				(!realcb || (!msdown && mo))) {
			d = depth;

			int[] X = new int[4], Y = new int[4];

			X[0] = 0;			Y[0] = 0;
			X[1] = width;		Y[1] = 0;
			X[2] = width - d;	Y[2] = d;
			X[3] = d;			Y[3] = d;

			Color color = g.getColor();
			Color	brighter = color.brighter(), 
				darker = color.darker();


			g.setColor(realcb || up ? brighter : darker);
			g.fillPolygon(X, Y, 4);

			X[1] = 0;		Y[1] = height;
			X[2] = d;		Y[2] = height - d;

			g.fillPolygon(X, Y, 4);
			g.setColor(realcb || up ? darker : brighter);
			for (int i = 0; i<4; i++)
				X[i] = width - X[i];

			g.fillPolygon(X, Y, 4);
			X[3] = d;		Y[3] = height - d;
			X[0] = 0;		Y[0] = height;
			g.fillPolygon(X, Y, 4);
			g.setColor(color);
		}
		g.fillRect(d,d,width-2*d,height-2*d);
	}

/*-----------------  methods of the interfaces -------------------------*/

	public final void mouseEntered(MouseEvent e) {
		if((state & 4)==0 && (style & 1)==0) {
			evtc(e.getX(),e.getY());
			state |= MOUSEOVER;
			if(rotatable && !dragged) {
				timetorotate=e.getWhen()+rotdelay;
			}
			if(rotshown==true) {
				rotshown=false;
				repaint();
			}
			else repaint1();
		}
	}

	public final void mouseExited(MouseEvent e) {
		int x=0,y=0;
		
		if(e!=null) {
			x = e.getX();
			y = e.getY();
		}
		
		if((style & 1) != 0) return;
		evtc(x,y);
		state &= ~MOUSEOVER;
		if(rotmode && !dragged) {
			rotmode = false;
		}
		if(rotshown==true) {
			rotshown=false;
			repaint();
		}
		else repaint1();
	}
	
	public final void mouseClicked(MouseEvent e) {
	}	
	
	public void mousePressed(MouseEvent ev) {
		int mod = ev.getModifiers();

		// Only a press with exactly the first button and no modifiers counts.
		if(mod==InputEvent.BUTTON1_MASK) {
			msdown = true;
			if((state & 4)!=0 || (style & 1)!=0) return;
			evtc(ev.getX(),ev.getY());
			wasDownBeforePress = isSelected();
			setSelected(true);
			downx = ptrx;
			downy = ptry;
		}
	}
	

	public void mouseReleased(MouseEvent ev) {

		int mod = ev.getModifiers();

		if(mod==InputEvent.BUTTON1_MASK) {
			msdown=false;
			if((style & 1) != 0) return;
			evtc(ev.getX(),ev.getY());
			
			// Releasing a one-state button always pops it up; otherwise it pops up only after a
			// plain click on an already selected button, never for NOTOGGLE or after a drag or
			// rotation.
			if((behaviour==0 || !rotshown_lastmove && !dragged) && (behaviour==0 || wasDownBeforePress && behaviour!=NOTOGGLE)) {
				setSelected(false);
			}
			dragged=false;
			rotmode=false;
			timetorotate=ev.getWhen()+rotdelay;
			rotshown_lastmove = false;
			if(rotshown) {
				rotshown=false;
				repaint();
			}
			else repaint1();
		}
	}
	
	public final void mouseMoved(MouseEvent e) {
		if((state & 4)!=0 || (style & 1)!=0) return;
		evtc(e.getX(),e.getY());
		dragged=false;
	}	
	
	public final void mouseDragged(MouseEvent ev) {

		int mod = ev.getModifiers();

		if(mod==InputEvent.BUTTON1_MASK) {
			if((state & 4)!=0 || (style & 1)!=0) return;
			evtc(ev.getX(),ev.getY());
			// A drag that has not left the press point is not a drag yet.
			if((ptrx==downx && ptry==downy)) return;
			dragged=true;
			rot();
			rotshown_lastmove = rotshown;
		}
	}

	/**
	 * Paints the button into the given size, depth being the width of
	 * the border. It does the following:
	 * <p>
	 * 1. Draws the button surface and its border <br>
	 * 2. Draws the label above the icon <br>
	 * 3. Draws the check box, the icon or the molecule<br>
	**/
	protected void paint(Graphics graphics,int width,int height, int depth) {
		Graphics g=graphics;
		int w = width-(depth<<1);
		int h = height-(depth<<1);
		boolean hasicon = hasIcon();
		boolean realcb = behaviour!=0 && !hasicon && !haslabel;

		if(w<=0 || h <=0) return;
		geom(); // recalculates label and check box sizes

		int i = state;
		boolean enabled=(i & DISABLED)==0;

		Color surfcolor=getBackground();

		if((style & 1)==0 && !realcb) {
			// Exactly DOWN with no other bit gives a darker surface; factor 0.83 turns a component
			// of 200 into 166.
			if(i==1) surfcolor = brighter(surfcolor,0.83);
			else if((style & NOHIDDEN3D)!=0 && i==2) surfcolor = brighter(surfcolor,1.2);
		}

		Color darkerthanbg = surfcolor.darker();

		g.setFont(getFont());
		g.setColor(surfcolor);
		drawSurf(g,width,height);

		// From here on only the DOWN and MOUSEOVER bits pick the label and icon position slot,
		// 0-3.
		i &= 3;
		int[] iconleft = this.iconleft;
		icontop[i] = iconleft[i] = depth;
		iconwidth = w;
		iconheight = h;

		if(haslabel) {
			g.setColor(enabled?Color.black:darkerthanbg);
			int y = depth+labelascent;
			if(!hasicon) y+=(h-labelheight)/2;

			FontMetrics fm = g.getFontMetrics(getFont());

			if(label[i]==null);
			else {
				StringTokenizer st = new StringTokenizer(label[i],"\n");
				while(st.hasMoreTokens()) {
					String s = st.nextToken();
					int lw = fm.stringWidth(s);
					int x = depth;

					int anchor = GridBagConstraints.CENTER;
					Container p = getParent();
					if(p!=null) {
						LayoutManager lm = p.getLayout();
						if(lm!=null && lm instanceof GridBagLayout) {
							GridBagLayout gbl = (GridBagLayout)lm;
							anchor = gbl.getConstraints(this).anchor;
						}
					}

					if(((style & 1)==0) || (anchor==GridBagConstraints.NORTH
							|| anchor==GridBagConstraints.SOUTH
							|| anchor==GridBagConstraints.CENTER)) {
						x+=(iconwidth-lw)/2;
					}
					else if(anchor==GridBagConstraints.EAST 
							|| anchor==GridBagConstraints.NORTHEAST
							|| anchor==GridBagConstraints.SOUTHEAST) {
						x+=iconwidth-lw;
					}
									
					g.drawString(s,x,y);
					y+=fm.getAscent()+fm.getDescent();
				}
			}
			icontop[i]+=labelheight;
			iconheight-=labelheight;
		}
		if(realcb) {
			g.setColor(enabled?Color.black:darkerthanbg);
			g.drawRect(depth<<1,depth<<1,cbsize-1,cbsize-1);
			if((i & 1)!=0) {
				if(enabled) g.setColor(Color.blue);
				g.drawLine(crossX[0],crossX[1],crossX[4],crossX[5]);
				g.drawLine(crossX[6],crossX[2],crossX[3],crossX[7]);
			}
		}
		if(hasicon) {
			g = g.create(iconleft[i],icontop[i],iconwidth,iconheight);

			//Get the icon if there's a single icon
			Molecule mol = getMol();
			// Indexes with the full state, so the disabled bit selects one of the disabled icons
			// 4-7.
			if(icons[state]!=null) {
				Image img = icons[state];

				int wi = img.getWidth(null);
				int hi = img.getHeight(null);

				g.drawImage(img,(iconwidth-wi)/2,(iconheight-hi)/2,null);
			}
			else if(mol!=null && painter!=null) {
				Rectangle bounds = painter.getBounds();
				painter.setScreen(new Dimension(iconwidth, iconheight));

				// Scales first by height, then checks width against the already scaled width, so
				// the result fits both dimensions.
				if(bounds.height > iconheight || bounds.width > iconwidth) {
					/* molecule too big for custom buttons: scale it down */
					double f = bounds.height >iconheight
							? (1.0*iconheight)/bounds.height : 1.0;
				
					painter.setScale(painter.getScale() * f);
				
					f = bounds.width*f>iconwidth ?
							(1.0*iconwidth)/(bounds.width*f)
						: 1.0;
					painter.setScale(painter.getScale() * f);
				}

				if(rotshown) {
					// draw rotation sectors around the molecule center
					int r = iconwidth>iconheight ? iconwidth : iconheight;
					double p,q = 180/Math.PI;

					g.setColor(darkerthanbg);
					// Draws every other sector of size rotdphi, starting at the current drag
					// angle, giving alternating wedges.
					for(p=rotphic;p<Math.PI*2.0+rotphic;p+=2.0*rotdphi) {
						Point pp = painter.getGraphicalPointCalculator().calcGP(molcenter.x,molcenter.y,molcenter.z);
						g.fillArc(pp.x-r,pp.y-r,2*r,2*r,(int)(p*q),(int)(rotdphi*q));
					}
				}

				painter.setBackground(surfcolor);
				MDocument doc = mol.getDocument();
				if(doc!=null) {
					painter.paintDocument((Graphics2D)g,doc);
				}
				else {
					painter.paintMolecule((Graphics2D)g,mol);
				}
				if(!isEnabled()) {
					Color c = getBackground();
					c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 180);
					g.setColor(c);
					// Shifts the overlay back by the centring offset; the fill covers the whole
					// button size so the molecule is fully dimmed.
					g.translate(-(iconwidth -bounds.width) / 2,
						-(iconheight -bounds.height) / 2);
					g.fillRect(0, 0, width, height);
				}
			}

			g.dispose();
		}
	}

	protected final void evtc(int x,int y) {
		int s = state&3;
		ptrx = (iconwidth/2)-x+iconleft[s];
		ptry = (iconheight/2)-y+icontop[s];
	}



	protected void transformMol(CTransform3D t) {
		theMolecule.transform(t);
	}


	private void repaint1() {
		repaint();
		prevstate=state;
	}

	private void rot() {
		// The pointer offset is measured from the icon centre with y pointing up, so the angle is
		// standard counter-clockwise.
		double phi = Math.atan2(-ptry,ptrx);
		int r = (int)(Math.sqrt(1.0*ptrx*ptrx+1.0*ptry*ptry)+0.5);



		// Drags closer to the centre than a quarter of the icon width are ignored, because the
		// angle is unstable near the centre.
		if(!rotatable || r<iconwidth/4) return;

		if(rotmode) {
			double p2 = 2*Math.PI,min = rotdphi/2.0;
			rotphic = phi+rotphi-rotphi0;
			double q = (rotphic-rotphi)/rotdphi;
			double d;

			// Rounds the dragged angle to whole rotation steps and brings it into (-pi, pi]; e.g.
			// with steps of 30 degrees, a drag of 40 degrees gives one step of 30.
			d = Math.IEEEremainder(rotdphi*Math.round(q),p2);
			if(d>Math.PI) d-=p2;
			else if(d<=-Math.PI) d+=p2;

			// Only rotates when at least half a step is reached, so small drags do not jitter the
			// molecule.
			if(d>min || d<-min) {
				transformMatrix.setRotation(0,0,1,d);
				transformMatrix.setRotationCenter(molcenter);
				transformMol(transformMatrix);
				rotphi = Math.IEEEremainder(rotphi+d,p2);
				if(rotphi>Math.PI) rotphi-=p2;
				else if(rotphi<=-Math.PI) rotphi+=p2;
				// Moves the reference angle by the applied step so the next step is measured from
				// here.
				rotphi0+=d;
			}

			rotshown=true;
			repaint();
		}
		else {
			// The first drag outside the centre only records the start angle; rotation begins with
			// the next drag event.
			rotmode=true;
			rotshown=false;
			rotphi0=phi;
			rotphic=rotphi;
		}

	}

	/**
	 * Calculates size of depression boundary, label sizes etc.
	**/
	private synchronized void geom() {
		Font font = getFont();
		FontMetrics fm = getFontMetrics(font);
		int asc = fm.getAscent();

		// fall back to a Serif font when the sans serif font reports no ascent
	    if(asc==0 && font.getFamily().equals("sansserif")) {
			synchronized(fontcache) {
				Font found = null;
				for(int i = 0; i <fontcache.size() && found==null; i++) {
					Font f = fontcache.elementAt(i);
					if(StringUtil.toLowerCase(f.getName()).equals("serif")
						&& f.getStyle()==font.getStyle()
						&& f.getSize()==font.getSize()) {
						found = f;
					}
				}
				if(found!=null) font = found;
				else {
					font = new Font(Font.SERIF,font.getStyle(),font.getSize());
					fontcache.addElement(font);
				}
			}

			super.setFont(font);
			fm = getFontMetrics(font);
			asc=fm.getAscent();
		}

		int rows= 0;
		if(labelg!=null) {

			labelascent = asc;
			labelwidth = 0;
			StringTokenizer st = new StringTokenizer(labelg,"\n");
			while(st.hasMoreTokens()) {
				String s = st.nextToken();
				int w = fm.stringWidth(s);
				if(w>labelwidth) labelwidth = w;
				rows++;
			}
		}
		// With no label one row is still counted, so the check box still gets a height.
		if(rows==0) rows++;
		int h = (asc+fm.getDescent())*rows+1;
		labelheight=h;

		// The check box fills the label height minus both borders.
		cbsize = h-(depth<<1);
		if(crossreq) mkCross();
	}

	private synchronized void mkCross() {

		// Check box size is known only after geom has run; the cross is deferred and built in
		// geom.
		if(cbsize==0) {
			crossreq = true;
		}
		else {
	    	int d = depth;
			int l = d+cbsize;
			for(int i=0;i<8;i++) {
				// Jitters each cross end point by less than depth; the remainder can be negative,
				// so points may move either way.
				crossX[i] = d+rnd.nextInt()%d;
				if(i>=4) crossX[i]+=l;
			}
			crossreq = false;
		}
	}

    private static Color brighter(Color c, double f) {
		return new Color(Math.min((int)(c.getRed() * f), 255),
   				 Math.min((int)(c.getGreen() * f), 255),
   				 Math.min((int)(c.getBlue() * f), 255));
    }

/*-------------- Other stuff ---------- */



	/**
	 *
	 * Calculates the size of the usable surface of MolButton from the size of the
	 * buttons bounds.
	**/
	public static Dimension paintSize(Dimension dim) {

		int d = 2*depth;
		// A dimension smaller than both borders gives zero, never a negative size.
		int w = dim.width>d ? dim.width-d : 0;
		int h = dim.height>d ? dim.height-d : 0;

		return new Dimension(w,h);
	}

	/**
	 * Initialises the non-serialized (icons and transform matrix) fields of the button.
	 */
	private void initTransient() {
        icons = new Image[8];
		for (int i = 0; i < iconData.length; i++) {
			Image icon = null;
			if (iconData[i] != null) {
				// Indices with bit 4 set are the disabled states and are drawn with the
				// half-transparent foreground.
				icon = mkImg(iconData[i], (i & 4) == 0 ?
					ICONBLACK_ENABLED : ICONBLACK_DISABLED);
			}
			icons[i] = icon;
		}
        transformMatrix = new CTransform3D();

	}

	/**
	 * Makes an image from a ASCII compressed bit map.
	 */
	protected final Image mkImg(String data, int black) {
		// Decodes an nx-by-nx bitmap; the first character gives bits per pixel, each later
		// character carries 6 bits (digits, letters, '+', '-'). Example: bpp 1 gives 6 pixels per
		// character, so a 9x9 map needs 81/6 rounded up = 14 data characters plus the header, 15
		// in all.
		int nx;

		switch (data.length()) {
			case 15:
				nx = 9;
				break;
			case 25:
				nx = 12;
				break;
			default:
				nx = 20;
				break;
		}

		int n = nx * nx;
		int[] bm = new int[n];
		int[] colors = new int[4];
		int bpp = data.charAt(0) - '0';
		int ppc = 6 / bpp;
		int mask = (1 << bpp) - 1;

		// Index 0 is fully transparent white; with more than one bit per pixel, indices 2 and 3
		// stay 0, which is also transparent.
		colors[0] = 0x00FFFFFF;
		colors[1] = black;

		for (int i = 0; i < n; i++) {
			int c = data.charAt(i / ppc + 1);
			// Maps the character to its 6-bit value: '0'-'9' are 0-9, 'A'-'Z' are 10-35, 'a'-'z'
			// are 36-61, '+' is 62, '-' is 63.
			int z = c == '+' ? 62 : c == '-' ? 63 : c >= 'a' ? c - 'a' + 36 : c >= 'A' ? c - 'A' + 10 : c - '0';
			// Pixels are packed from the low bits upward; with bpp 2, pixel i%3==1 is taken from
			// bits 2-3.
			int ci = (z >> bpp * (i % ppc)) & mask;

			bm[i] = colors[ci];
		}
		MemoryImageSource mis = new MemoryImageSource(nx, nx, bm, 0, nx);
		return createImage(mis);
	}

	/** Custom deserialization code. */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		// The icon images and the transform are transient, so they are rebuilt from iconData after
		// reading.
		initTransient();
	}

}
