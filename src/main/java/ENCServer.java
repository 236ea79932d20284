/*
 * A Swing window plus a system tray icon that start and stop a server through a batch script in
 * its bin directory and show whether that server is running. A background MonitorThread polls an
 * HTTP address on localhost and passes the result to updateStatus, which switches the tray image,
 * tooltip, status label, text log and the enabled state of the start and stop controls. While a
 * start is in progress, a separate thread connects over JMX, reads a startup-progress MBean and
 * logs each module as it comes up. The isStarting flag pauses the HTTP polling during that phase.
 * Before starting, checkPorts tries to bind every port listed in conf/monitor.conf.
 */
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Logger;

public class ENCServer extends JFrame implements ActionListener {

    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(ENCServer.class.getName());

    private Font fontTitle;
    private Font fontLabel;
    private Font fontButton;
    private Color colorFS;
    private Color colorFF;
    private Color colorB;
    private TitledBorder tBorder;
    private JButton btnStart;
    private JButton btnStop;
    private JButton btnExit;
    private JLabel lblLogo;
    private JLabel lblIcon;
    private JLabel lblStatus;
    private JTextPane taStatus;
    /**
     * Named styles added to the status pane's document; print picks styleBlack for Color.BLACK and
     * styleRed for any other colour.
     */
    private Style styleRed;
    private Style styleBlack;
    // Application
    private SystemTray sysTray;
    private TrayIcon encTray;
    private PopupMenu popupMenu;
    private MenuItem showMenuItem;
    private MenuItem exitMenuItem;
    private MenuItem startMenuItem;
    private MenuItem stopMenuItem;
    private Image imgLogo;
    private Image imgBackground;
    private Image imgMonitor;
    private Image imgMonitorNot;
    /**
     * Image shown in the status icon while a start or stop is in progress; updateIcon falls back
     * to it when passed null.
     */
    private Image imgLoading;
    private Image imgRunning;
    private Image imgStopped;
    
    /**
     * Running state the display currently shows. It starts as true so that the constructor's first
     * updateStatus(false) counts as a change and draws the stopped view.
     */
    private boolean status = true;
    /**
     * Set by the JMX progress thread for as long as it runs; MonitorThread reads it and skips HTTP
     * polling while it is true.
     */
    private boolean isStarting = false;
    /**
     * The bin directory holds the start/stop script and the conf directory holds monitor.conf;
     * both are built from the midas.home system property.
     */
    private String binPath;
    private String confPath;
    
    public ENCServer(String[] args) {
        String encHome = System.getProperty("midas.home");
        logger.info("start enc monitor: path = " + encHome);
        
        binPath = encHome + File.separator + "bin";
        confPath = encHome + File.separator + "conf";
        
        // If the tray is unsupported or the icon can't be added, nothing is laid out and no
        // monitoring starts.
        if (initComponent()) {
            layoutFrame();
            
            // init monitor
            updateStatus(!status, "CMD_IGNORE");
            // The monitor thread calls back into this frame's updateStatus and reads isStarting,
            // so it starts only after all components exist.
            MonitorThread mThread = new MonitorThread(this);
            mThread.start();
        }
    }
    
    /*
     * Initialize all AWT object.
     */
    private boolean initComponent() {
        // Returns true only when every component is built and the tray icon is installed; every
        // field used later by layoutFrame and updateStatus is assigned inside this branch.
        if (SystemTray.isSupported()) {
            // Start Image
            imgLogo = getImageFromJar("/icon/logo.gif", this.getClass());
            imgBackground = getImageFromJar("/icon/background.jpg", this.getClass());
            imgMonitor = getImageFromJar("/icon/monitor.gif", this.getClass());
            imgMonitorNot = getImageFromJar("/icon/monitornot.gif", this.getClass());
            imgLoading = getImageFromJar("/icon/running_.gif", this.getClass());
            imgRunning = getImageFromJar("/icon/running.gif", this.getClass());
            imgStopped = getImageFromJar("/icon/stopped.gif", this.getClass());

            // Style
            fontTitle = new Font("Arial", Font.BOLD, 12);
            fontLabel = new Font("Arial", Font.PLAIN, 12);
            fontButton = new Font("Arial", Font.BOLD, 14);
            colorFS = new Color(0, 81, 156);
            colorFF = Color.RED;
            colorB = new Color(222, 223, 222);
            
            // Init Application
            sysTray = SystemTray.getSystemTray();
            
            popupMenu = new PopupMenu();
            startMenuItem = new MenuItem("Start ENC");
            startMenuItem.addActionListener(this);
            popupMenu.add(startMenuItem);
            stopMenuItem = new MenuItem("Stop ENC");
            stopMenuItem.addActionListener(this);
            popupMenu.add(stopMenuItem);
            showMenuItem = new MenuItem("Show Monitor");
            showMenuItem.addActionListener(this);
            popupMenu.add(showMenuItem);
            // An AWT MenuItem labelled "-" is drawn as a separator line.
            popupMenu.add(new MenuItem("-"));
            exitMenuItem = new MenuItem("Exit Monitor");
            exitMenuItem.addActionListener(this);
            popupMenu.add(exitMenuItem);
            
            // The tray starts with the not-running image; updateStatus swaps it when the state
            // changes.
            encTray = new TrayIcon(imgMonitorNot, "ENC Console", popupMenu);
            encTray.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Only a left-button double click toggles the window; single clicks and right
                    // clicks are left to the popup menu.
                    if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0 && e.getClickCount() == 2) {
                        toggleDisplay();
                    }
                }
            });

            try {
                sysTray.add(encTray);
            } catch (AWTException e) {
                logger.error("add TrayIcon to SystemTray exception : " + e.getMessage());
                // Returning false here stops the constructor from laying out the frame or starting
                // the monitor.
                return false;
            }
            
            tBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED), "ENC1.2 Status");
            tBorder.setTitleColor(colorFS);
            tBorder.setTitleFont(fontTitle);

            lblLogo = new JLabel(new ImageIcon(imgLogo));
            lblIcon = new JLabel();

            lblStatus = new JLabel();
            lblStatus.setFont(fontLabel);
            lblStatus.setForeground(colorFS);

            taStatus = new JTextPane();
            taStatus.setEditable(false);
            
            StyledDocument doc = taStatus.getStyledDocument();
            styleRed = doc.addStyle("red", null);
            StyleConstants.setForeground(styleRed, Color.red);
            styleBlack = doc.addStyle("black", null);
            StyleConstants.setForeground(styleBlack, Color.black);

            btnStart = new JButton("Start ENC");
            btnStart.setMnemonic('s');
            btnStart.addActionListener(this);
            // Start and Stop both begin disabled; the constructor's first updateStatus call
            // enables whichever one applies.
            btnStart.setEnabled(false);
            btnStart.setFont(fontButton);
            btnStart.setForeground(colorFS);
            btnStart.setBackground(colorB);

            btnStop = new JButton("Stop ENC");
            btnStop.setMnemonic('t');
            btnStop.addActionListener(this);
            btnStop.setEnabled(false);
            btnStop.setFont(fontButton);
            btnStop.setForeground(colorFS);
            btnStop.setBackground(colorB);

            btnExit = new JButton("Exit");
            btnExit.setMnemonic('E');
            btnExit.addActionListener(this);
            btnExit.setEnabled(true);
            btnExit.setFont(fontButton);
            btnExit.setForeground(colorFS);
            btnExit.setBackground(colorB);

            // Minimising the frame toggles it hidden, so the window goes to the tray instead of
            // the taskbar.
            this.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    toggleDisplay();
                }

                @Override
                public void windowIconified(WindowEvent e) {
                    toggleDisplay();
                }
            });
            
            return true;
        } else {
            logger.error("Not Support System Tray!");
            return false;
        }
    }
    
    /**
     * Layout GUI including all AWT object.
     */
    private void layoutFrame() {
        setTitle("ENC Console");
        setIconImage(imgMonitor);
        setSize(400, 240);
        setResizable(false);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the fixed 400x240 frame; on a 1920x1080 screen it is placed at (760, 420).
        setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);
        
        setFont(fontTitle);
        
        JPanel backgroundPanl = new ImageJPanel(imgBackground);
        backgroundPanl.setLayout(new BorderLayout());
        getContentPane().add(backgroundPanl);
        
        JPanel logoPanl = new JPanel();
        logoPanl.setLayout(new BorderLayout());
        logoPanl.setOpaque(false);
        lblLogo.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 0));
        logoPanl.add(lblLogo, BorderLayout.WEST);
        backgroundPanl.add(logoPanl, BorderLayout.NORTH);
        
        JPanel statusPanl = new JPanel();
        statusPanl.setBorder(tBorder);
        statusPanl.setLayout(new GridBagLayout());
        statusPanl.setOpaque(false);
        
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 3, 2, 3);
        c.fill = GridBagConstraints.BOTH;
        // Left column: the state icon takes 70% of the spare height and the text label below takes
        // 30%; both have zero horizontal weight.
        c.gridx = 0; c.gridy = 0; c.gridwidth = 1; c.gridheight = 1; c.weightx = 0.0; c.weighty = 0.7;
        statusPanl.add(lblIcon, c);
        c.gridx = 0; c.gridy = 1; c.gridwidth = 1; c.gridheight = 1; c.weightx = 0.0; c.weighty = 0.3;
        statusPanl.add(lblStatus, c);
        // The log pane spans both rows of the right column and receives all extra width, so it
        // stretches while the left column keeps its natural width.
        c.gridx = 1; c.gridy = 0; c.gridwidth = 1; c.gridheight = 2; c.weightx = 1.0; c.weighty = 1.0;
        statusPanl.add(new JScrollPane(taStatus, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
                     JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), c);
        
        backgroundPanl.add(statusPanl, BorderLayout.CENTER);
        
        JPanel btnPanl = new JPanel();
        btnPanl.setLayout(new FlowLayout(FlowLayout.RIGHT));
        btnPanl.setOpaque(false);
        btnPanl.add(btnStart);
        btnPanl.add(btnStop);
        btnPanl.add(btnExit);
        
        backgroundPanl.add(btnPanl, BorderLayout.SOUTH);
        
        // Show if invoke
        setVisible(false);
    }
    
    /**
     * Hides a visible frame or shows a hidden one. On show it clears the iconified state, so a
     * frame hidden by minimising comes back restored rather than still minimised.
     */
    private void toggleDisplay() {
        setVisible(!this.isVisible());
        if (this.isVisible()) {
            this.setExtendedState(Frame.NORMAL);
        }
    }
    
    /**
     * Update status
     * 
     * @param status
     * @param message
     */
    private void updateStatus(Boolean status, String... message) {
        // Acts only when the state changes. This is how the 30-second polling loop can report
        // "running" every cycle without repeating log lines or resetting controls.
        if (this.status != status) {
            boolean ignore = false;
            // A single "CMD_IGNORE" argument is a sentinel: the display still switches, but
            // nothing is written to the log and the sentinel text itself is not shown.
            if(message != null && message.length == 1 && message[0].equals("CMD_IGNORE")) {
                ignore = true;
                message = null;
            }
            
            this.status = status;
            
            encTray.setToolTip(status ? "ENC Server(running)" : "ENC Server(stopped)");
            encTray.setImage(status ? imgMonitor : imgMonitorNot);
            
            lblStatus.setForeground(status ? colorFS : colorFF);
            // Running always shows "Running !". Stopped shows the first message if there is one,
            // otherwise "Stopped !". For example, updateStatus(false, "Port busy") would show
            // "Port busy".
            String msg = status ? "Running !" :
                message != null && message.length >= 1 ? message[0] : "Stopped !";
            lblStatus.setText(msg);
            if(!ignore) {
	            // Text containing "Stopped" is logged in red; any other status text is logged in
	            // black.
	            if(msg.contains("Stopped")) {
	                println(msg, Color.RED);
	            } else {
	                println(msg);
	            }
            }
            
            // The start controls are enabled only when stopped and the stop controls only when
            // running; the button and the tray menu item always change together.
            btnStart.setEnabled(!status);
            startMenuItem.setEnabled(!status);
            btnStop.setEnabled(status);
            stopMenuItem.setEnabled(status);
            
            updateIcon(status ? imgRunning : imgStopped);
        }
    }
    
    /**
     * A null image means an operation is in progress and shows the loading image. If building the
     * icon throws, the label's icon is cleared to null.
     */
    private void updateIcon(Image image) {
        ImageIcon icon = null;
        try {
            icon = new ImageIcon(image == null ? imgLoading : image);
        } catch (Exception e) {
            logger.error("update icon erorr: " + e.getMessage());
        }
        
        lblIcon.setIcon(icon);
    }
    
    /**
     * Handles both the window buttons and the tray menu. Start and stop only launch the script and
     * show a transitional state; the real running or stopped state arrives later from
     * MonitorThread or the JMX thread.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        
        if(source == btnStart || source == startMenuItem) {
            // Check port used or not
            String msg = checkPorts();
            // checkPorts returns null when no listed port is busy; otherwise its message is logged
            // in red and nothing is launched.
            if(msg == null) {
                startENC();
                
                // Only the start controls are disabled; the stop controls stay as they were until
                // updateStatus reports the new state.
                btnStart.setEnabled(false);
                startMenuItem.setEnabled(false);
                updateIcon(null);
                lblStatus.setForeground(colorFS);
                lblStatus.setText("Starting...");
                println("ENC is starting...");
            } else {
                println(msg, Color.RED);
            }
        } else if (source == btnStop || source == stopMenuItem) {
            // Click stop button
            if(JOptionPane.showConfirmDialog(ENCServer.this,
                 "Are you sure to stop ENC?", "Stop ENC",
                 JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) { //YES_OPTION
                // JOptionPane.OK_OPTION and YES_OPTION share the value 0, so this compare accepts
                // a Yes answer.
                stopENC();
                
                btnStop.setEnabled(false);
                stopMenuItem.setEnabled(false);
                updateIcon(null);
                lblStatus.setForeground(colorFS);
                lblStatus.setText("Stopping...");
                println("ENC is stopping...");
            }
        } else if (source == exitMenuItem || source == btnExit) {
            // Exit from taskbar menu
            try {
                // Ends the whole JVM, taking the tray icon and both background threads with it.
                System.exit(0);
            } catch (Exception ex) {
                logger.error("exit monitor exception : " + ex.getMessage());
            }
        } else if (source == showMenuItem) {
            // Unlike toggleDisplay, this only shows the frame and leaves any iconified state as it
            // is.
            setVisible(true);
        }
    }
    
    /**
     * Launches the script without waiting for it, then starts a thread that follows startup over
     * JMX. A launch failure is only logged; the progress thread still runs and will time out.
     */
    private void startENC() {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(binPath + File.separator + "ENC.bat", "startApp");
            processBuilder.start(); // enc.start
        } catch (Exception ex) {
            logger.error("start enc exception : " + ex.getMessage());
        }
        
        // Report start progress of the server modules via JMX
        new Thread() {
            // Port of the RMI registry that the JMX service URL below looks up.
            private final int jndiPort = 1099;
            
            @Override
            public void run() {
                // MonitorThread skips HTTP polling while this is true, so "Starting..." is not
                // overwritten by a "stopped" reading while the server is still coming up.
                isStarting = true;
                
                JMXConnector connector = null;
                boolean failed = false;
                
                try {
                	String serverUrl = "service:jmx:rmi://localhost/jndi/rmi://localhost:" + jndiPort + "/midasConnectorServer1";
                	// Give up once the server has had midas.start.timeout seconds to come up
                	long deadline = System.currentTimeMillis() + Long.getLong("midas.start.timeout", 300) * 1000;

                	JMXServiceURL url;
                	// Retries every 500 ms until connected. With the default timeout of 300
                	// seconds, attempts continue for five minutes after launch; the first failure
                	// after that rethrows and marks the start as failed.
                	while (connector == null){
	                    try {
	                    	url = new JMXServiceURL(serverUrl);
	                    	connector = JMXConnectorFactory.connect(url);
	                    } catch (Exception e){
	                    	logger.error("JMX connect fail : " + e.getMessage());
	                    	if (System.currentTimeMillis() > deadline) throw e;
	                    }
	                    // This sleep also runs once after a successful connect, before the
	                    // progress queries begin.
	                    Thread.sleep(500);
                	}
                	MBeanServerConnection server = connector.getMBeanServerConnection();

                	// An exact ObjectName with no wildcards, so queryNames below yields at most
                	// this one MBean.
                	ObjectName on = new ObjectName("midas_jmx:type=OSGiStartProgress,name=OSGiStartProgress");

                	List<String> bundles = new ArrayList<String>();
                	// One "starting" line is logged per module up front; each matching "started"
                	// line follows as that module appears in the progress report.
                	String msg = "Tomcat container is starting... \n" +
                			     "ENC protocol module is starting... \n" +
                    			 "ENC data access module is starting... \n" +
                    			 "ENC web server is starting... \n" +
                    			 "ENC core server is starting...";
                	
                	println(msg);
                	
                    // If no MBean matches, this loop never runs and the start is reported as
                    // successful straight away.
                    for (ObjectName it : server.queryNames(on, null)){
                    	double percentage = 0;
                    	while (percentage < 1){
                    		//Get start progress
                    	    String str = (String)server.invoke(it, "calcStartProgress", null, null);
                    	    String[] strs = str.split("@");
                    	    //Get percentage
                    	    percentage = Double.valueOf(strs[1]);
                    	    //Get start module name
                    	    strs = strs[0].split(";");
                    	    for (String s : strs){
                    	    	// Empty or whitespace-only names are skipped. A name is handled
                    	    	// only the first time it appears, so each "started" line is logged
                    	    	// once even though every poll repeats the full list.
                    	    	if (s.trim().equals("")){}
                    	    	else if (!bundles.contains(s)){
                        	    	bundles.add(s);
                        	    	// The container counts as started only once both of its
                        	    	// bundles have appeared, in either order; the line is logged
                        	    	// when the second one arrives.
                        	    	if (s.equals("com.springsource.org.apache.catalina") || s.equals("org.springframework.osgi.catalina.start.osgi")){
                        	    		//If module name is a Tomcat container bundle and both bundles started,
                        	    		//it means container has started.
                        	    		if (bundles.contains("com.springsource.org.apache.catalina") && bundles.contains("org.springframework.osgi.catalina.start.osgi")){
	                        	    		msg = "Tomcat container is started.";
	                            	    	println(msg);
                        	    		}                
                        	    	}
                        	    	else if (s.equals("com.zyxel.midas.protocol")){
                        	    		msg = "ENC protocol module is started.";
                            	    	println(msg);
                        	    	}
                        	    	else if (s.equals("com.zyxel.midas.HibernateModule")){
                        	    		msg = "ENC data access module is started.";
                            	    	println(msg);
                        	    	}
                        	    	else if (s.equals("com.zyxel.midas.web")){
                        	    		msg = "ENC web server is started.";
                            	    	println(msg);
                        	    	}
                        	    	else if (s.equals("com.zyxel.midas.core")){
                        	    		msg = "ENC core server is started.";
                            	    	println(msg);
                        	    	}
                    	    	}
                    	    }
                    	    Thread.sleep(1000);
                        }
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                	logger.error("JMX fail : " + e.getMessage());
                	failed = true;
                } finally {
                    try{
                		if (connector != null) connector.close();
        			} catch (IOException ex) {
        				logger.error("JMX close fail : " + ex.getMessage());
        			}
                }
                // Forcing status to true before passing false makes updateStatus see a change even
                // if the display already says stopped, so it replaces the "Starting..." label and
                // re-enables Start.
                if (failed) {
                    println("ENC failed to start.", Color.RED);
                    // Leave "Starting...": show stopped, the status watch then shows the server's state
                    status = true;
                    updateStatus(false, "CMD_IGNORE");
                } else {
                    String msg = "ENC is started.\nYou can use URL http://localhost \nor http://yourserverip to login ENC now.";
                    println(msg);
                }
                // Cleared only after the outcome is logged, so MonitorThread resumes polling with
                // the log already complete.
                isStarting = false;
            }
        }.start();
    }
    
    /**
     * Launches the script with the stop argument without waiting for it; the stopped state is
     * shown later, when MonitorThread's HTTP check fails.
     */
    private void stopENC() {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(binPath + File.separator + "ENC.bat", "stop");
            processBuilder.start(); // enc.stop
        } catch (Exception ex) {
            logger.error("stop enc exception : " + ex.getMessage());
        }
    }
    
    /**
     * Each line of conf/monitor.conf is taken as one port number and must parse as an integer. A
     * missing file is created empty, which means no ports are checked and the result is null.
     */
    private String checkPorts() {
        ArrayList<String> ports = readFile(confPath + File.separator + "monitor.conf");
        boolean ok = true;
        
        if(ports != null) {
            for(int i = 0; i < ports.size(); i++) {
                String port = ports.get(i);
                println("Checking port " + port + "...");
                if(PortProcess.isBeingUsed(port)) {
                    println("Port " + port + " is not available.", Color.RED);
                    ok = false;
                    // Stops at the first busy port, so later ports are neither checked nor logged.
                    break;
                }
                println("Port " + port + " is available.");
            }
        }
        
        // null means the start may go ahead; any busy port returns the failure text, which the
        // caller logs in red.
        if(ok) {
            return null;
        } else {
            return "Failed to start ENC.";
        }
    }
    
    // ----------------------- URL Check -----------------------------
    
    /*
     * MonitorThread checks ENC status.
     */
    public class MonitorThread extends Thread {
        /**
         * The frame whose updateStatus receives each polling result.
         */
        private ENCServer parent;
        /**
         * Loop flag; it is cleared only when an exception is thrown inside the loop, which ends
         * monitoring for the rest of the session.
         */
        private boolean monitor;
        
        public MonitorThread(ENCServer parent) {
            this.monitor = true;
            
            this.parent = parent;
        }
        
        @Override
        public void run() {
            try {
                while (monitor) {
                    try {
                        // During a start, it checks again every second without touching the
                        // display.
                        if(isStarting) {
                            Thread.sleep(1000);
                        } else {
                            // Check if it is in started status
                            String url = URLAvailability.isConnect("http://localhost/midas");
                            // Any HTTP 200 from the local address means running; no response means
                            // stopped. It then waits 30 seconds while running or 2 seconds while
                            // stopped, so a comeback is noticed quickly.
                            parent.updateStatus(url != null);
                            Thread.sleep(url == null ? 2000 : 30000); // monitor interval
                        }
                    } catch (Exception e) {
                        // Any error, including an interrupt during sleep, ends the loop; no
                        // further status updates come from this thread.
                        monitor = false;
                    }
                }
            } catch (Exception e) {
                logger.error("connect server exception : " + e.getMessage());
            }
        }
    }
    
    /*
     * Check ENC server if it is connected
     */
    protected static class URLAvailability {
        /**
         * The connection state is kept in static fields, so isConnect is synchronized to keep
         * concurrent callers from overwriting each other's values.
         */
        private static URL urlStr;
        private static HttpURLConnection connection;
        private static int state = -1;
        private static String succ;

        /**
         * Returns the final URL string of the connection when the response code is 200, and null
         * for any other code, for null or empty input, or after five failed attempts.
         */
        public synchronized static String isConnect(String url) {
            int counts = 0;
            succ = null;
            if (url == null || url.length() <= 0) {
                return succ;
            }
            
            // Only exceptions trigger a retry, up to five attempts. Any HTTP response, even an
            // error code, ends the loop after the first try.
            while (counts < 5) {
                try {
                    urlStr = new URL(url);
                    connection = (HttpURLConnection) urlStr.openConnection();
                    state = connection.getResponseCode();
                    if(state == 200) {
                        succ = connection.getURL().toString();
                    }
                    break;
                } catch (Exception ex) {
                    counts++;
                    continue;
                }
            }
            return succ;
        }
    }
    
    /*
     * Check the port if it is in used or not.
     * 
     * Getting all the PID(mapping to Program Name) status by excuting the
     * command : netstat -aon|findstr port
     * kill PID is available now
     */
    protected static class PortProcess {
        
        /**
         * Reports a port as busy when a ServerSocket can't be bound to it. On success the socket
         * is closed at once, so the check does not keep the port.
         */
        public static boolean isBeingUsed(String port) {
            ServerSocket sc = null;
            try {
                sc = new ServerSocket(Integer.valueOf(port));
            } catch (IOException ex) {
                logger.error("check port IOException : " + ex.getMessage());
                return true;
            } finally {
                if (sc != null) {
                    try {
                        sc.close();
                    } catch (IOException ex) {
                        logger.error("check port close IOException : " + ex.getMessage());
                    }
                }
            }
            return false;
        }
        
        /**
         * Get PID by port,excute the command : netstat -aon|findstr 8080
         */
        public static String getPID(String port) {
            // Runs netstat through a command shell and returns the PID of the first listed line
            // whose local address ends in ":" followed by the given port, or null if none matches.
            InputStream is = null;
            PrintStream printStream = null;
            BufferedReader br = null;
            String pid = null;
            try {
                // The shell sets code page 437 first, and the command is then written to its
                // standard input.
                Process process = Runtime.getRuntime().exec("cmd.exe /k chcp 437");
                printStream = new PrintStream(process.getOutputStream());
                printStream.println("netstat -aon|findstr " + port);
                printStream.flush();
                is = process.getInputStream();
                br = new BufferedReader(new InputStreamReader(is));
                // The first three lines of shell output are discarded before any netstat line is
                // matched.
                br.readLine();
                br.readLine();
                br.readLine();
                String adr = null;
                String str = null;
                String[] strs = null;
                ArrayList<String> list = new ArrayList<String>();

                while ((str = br.readLine()) != null) {

                    if (str != null && !str.equals("")) {
                        strs = str.split("\\s+");
                        list.addAll(Arrays.asList(strs));
                        adr = list.get(2);
                        int index = adr.indexOf(":");
                        if (index <= 0
                                || !port.equalsIgnoreCase(adr.substring(index + 1,
                                        adr.length())))
                            list.clear();
                        else {
                            pid = list.get(list.size() - 1);
                            list = null;
                            break;
                        }
                    } else {
                        // The first empty line ends the search.
                        list.clear();
                        break;
                    }

                }
            } catch (Exception e) {
                logger.error("get PID exception : " + e.getMessage());
            } finally {
                try {
                    if (br != null) br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return pid;
        }
        
        /**
         * Get task name by PID, excute the command: tasklist|findstr pid
         */
        public static String getProgramName(String pid) {
            // Runs tasklist filtered by the PID through the same shell approach and returns the
            // first token of the first line after three skipped lines, for example "java.exe" from
            // "java.exe  1234 Console ...".
            InputStream is = null;
            PrintStream printStream = null;
            BufferedReader br = null;
            String programName = null;

            try {
                Process process = Runtime.getRuntime().exec("cmd.exe /k chcp 437");
                printStream = new PrintStream(process.getOutputStream());
                printStream.println("tasklist|findstr " + pid);
                printStream.flush();
                is = process.getInputStream();
                br = new BufferedReader(new InputStreamReader(is));
                br.readLine();
                br.readLine();
                br.readLine();

                String str = null;
                String[] strs;

                if ((str = br.readLine()) != null) {
                    if (str != null && !str.equals("")) {
                        strs = str.split("\\s+");
                        programName = strs[0];
                    }
                }
            } catch (Exception e) {
                logger.error("get process name exception : " + e.getMessage());
            } finally {
                try {
                    if (br != null) br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return programName;
        }
        
        /**
         * Kill the task by task name
         */
        public static void killTask(String programName) {
            // Taskkill with /f and /IM forcibly ends every process with this image name, not only
            // a single PID; the result of the command is not checked.
            String[] args = { "Taskkill", "/f", "/IM", programName };
            try {
                Runtime.getRuntime().exec(args);
            } catch (IOException e) {
                logger.error("kill process excption : " + e.getMessage());
            }
        }
    }
    
    // --------------- Common Functions ---------------
    
    /*
     * get Image form jar file
     * 
     * @param resourcePath
     * 
     * @param resourceClass
     * 
     * @return
     */
    public static Image getImageFromJar(String resourcePath, Class resourceClass) {
        // Reads the whole classpath resource into memory and builds an image from the bytes;
        // returns null when the resource can't be found or reading fails.
        Image image = null;
        InputStream input = resourceClass.getResourceAsStream(resourcePath);
        if (input != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                int bytesRead = 0;
                byte[] chunk = new byte[1024];
                // Loops until read returns -1; a zero-length read just writes nothing and
                // continues.
                while ((bytesRead = input.read(chunk)) >= 0) {
                    buffer.write(chunk, 0, bytesRead);
                }
                image = Toolkit.getDefaultToolkit().createImage(buffer.toByteArray());
            } catch (IOException e) {
                logger.error("get image form jar exception : " + e.getMessage());
            }
        }
        return image;
    }
    
    /**
     * Returns the file's lines in order and never returns null. A missing file is created empty,
     * giving an empty list, and on an I/O error the lines read so far are returned.
     */
    public static ArrayList<String> readFile(String path) {
        File file = new File(path);

        ArrayList<String> result = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            reader = new BufferedReader(new FileReader(file));

            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                result.add(tempString);
            }
            reader.close();
        } catch (IOException e) {
            logger.error("read file " + path + " exception : " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }
        return result;
    }
    
    //----------- Text Function ------------
    
    /**
     * Append text with black color
     * 
     * @param str
     */
    private void print(String str) {
        // Appends text in black with no line break.
        print(str, Color.BLACK);
    }

    /**
     * Append text, you can set color
     * 
     * @param str
     * @param color
     */
    private void print(String str, Color color) {
        // Appends at the end of the log. Colour is matched by identity with Color.BLACK, so every
        // other colour, Color.RED included, is drawn in the red style.
        StyledDocument doc = taStatus.getStyledDocument();
        try {
            if (color == Color.BLACK) {
                doc.insertString(doc.getLength(), str, styleBlack);
            } else {
                doc.insertString(doc.getLength(), str, styleRed);
            }
        } catch (BadLocationException ex) {
            java.util.logging.Logger.getLogger(ENCServer.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Moving the caret to the end keeps the scroll pane showing the newest line.
        taStatus.setCaretPosition(taStatus.getDocument().getLength());
    }

    /**
     * Append text, then jump line
     * 
     * @param str
     */
    private void println(String str) {
        println(str, Color.BLACK);
    }

    /**
     * Append text, then jump line, you can set color
     * 
     * @param str
     * @param color
     */
    private void println(String str, Color color) {
        // Adds a newline, so each call produces one log line in the chosen colour.
        print(str + "\n", color);
    }

    /**
     * Clear up the text
     */
    private void clear() {
        // Empties the log and resets the caret to the end of the now-empty document.
        taStatus.setText("");
        taStatus.setCaretPosition(taStatus.getDocument().getLength());
    }
    
    /**
     * To add a background image to awt windows
     */
    public class ImageJPanel extends JPanel {
        // serialVersionUID
        private static final long serialVersionUID = 1L;
        
        /**
         * Drawn unscaled at the top-left corner behind the panel's children.
         */
        private Image image;
        
        public ImageJPanel(Image image) {
            this.image = image;
            // The panel's size, preferred, minimum and maximum sizes are all fixed to the image's
            // pixel size.
            Dimension size = new Dimension(image.getWidth(null), image.getHeight(null));
            this.setSize(size);
            this.setPreferredSize(size);
            this.setMaximumSize(size);
            this.setMinimumSize(size);
        }
        
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // The panel paints itself first, then the image is drawn over it; children are painted
            // afterwards, on top of the image.
            g.drawImage(image, 0, 0, null);
        }
    }
    
    public static void main(String[] args) {
        // Builds the frame, tray icon and monitor thread; the frame stays hidden until it is
        // opened from the tray.
        new ENCServer(args);
    }
}
