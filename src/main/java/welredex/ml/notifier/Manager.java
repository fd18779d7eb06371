/*
 * Loads notifier configuration and builds, starts and stops the carriers, gateways, notifiers and
 * schedulers it describes, as the single instance per process. Settings are merged from the
 * server's "SIS" property sets and then a setup file, and each key of the form alias(name).subkey
 * is routed to a Manageable created on demand. Objects are initialized in a fixed order and
 * finished in another order on shutdown. The manager registers itself for shutdown, server-start
 * and primary-promotion events, runs proxy startup on a background thread, and starts schedulers
 * only once it is promoted to primary. Static helpers parse yes/no and time values and route
 * acknowledgements to the right notifier.
 */
package welredex.ml.notifier;

import welredex.ml.jdbcodbc.jdbc4.IResource;
import welredex.ml.script.InOutInteger;
import welredex.ml.script.MLServerContext;
import welredex.ml.script.PrimaryServerListener;
import welredex.ml.script.ServerContext;
import welredex.ml.script.ServerStartedListener;
import welredex.ml.script.ShutdownListener;
import welredex.ml.script.UserListener;
import welredex.ml.script.UserListenerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One object serves as the user-listener factory and as the shutdown, server-started and
 * primary-server listener, so every server callback reaches the same state.
 */
public final class Manager implements ShutdownListener, UserListenerFactory,
					ServerStartedListener, PrimaryServerListener 
{
	/**
	 * Used when no setup file is given; a missing default file is tolerated, while a missing named
	 * file makes construction fail.
	 */
	public static final String	SETUP_FILE_DEFAULT			= "config.notifier";
	public static final String	ENABLE_TAG					= "enable";
	public static final String	PACKAGE						= "welredex.ml.notifier";
	public static final String	PRINT_LABEL					= PACKAGE + ".Manager";
	public static final String	GATEWAY_CLASS				= PACKAGE + ".Gateway";
	public static final String	NOTIFIER_CLASS				= PACKAGE + ".Notifier";
	public static final String	SYBASE365HTTPGATEWAY_CLASS	= PACKAGE + ".Sybase365HttpGateway";
	public static final String	BESHTTPGATEWAY_CLASS		= PACKAGE + ".BESHttpGateway";
	public static final String	SMTPGATEWAY_CLASS			= PACKAGE + ".SmtpGateway";
	public static final String	SYNCGATEWAY_CLASS			= PACKAGE + ".SyncGateway";			
	public static final String	UDPGATEWAY_CLASS			= PACKAGE + ".UdpGateway";		
	public static final String	CARRIER_CLASS				= PACKAGE + ".Carrier";
	public static final String	DEVICETRACKER_CLASS			= PACKAGE + ".DeviceTracker";

	/**
	 * Verbosity is read from "verbosity", falling back to "global.verbosity". Both keys are then
	 * removed, because setupManageables rejects any key without the alias(name). form.
	 */
	public static final String	VERBOSITY_TAG				= "verbosity";
	public static final String	ALT_VERBOSITY_TAG			= "global." + VERBOSITY_TAG;
	public static final String	VERBOSITY_DEFAULT			= "0";

	/**
	 * Leaves every field at its initial value and does not register a default instance.
	 */
	private Manager()
	{
		
	}
	
	public Manager(ServerContext sc) throws Exception 
	{
		constructWithTrace(sc, null);
	}
	
	public Manager(ServerContext sc, String setupFile) throws Exception
	{
		constructWithTrace(sc, setupFile);
	}

	/**
	 * The default instance is claimed before construct runs. A second construction therefore
	 * throws without touching the first, and an instance whose construction failed still stays the
	 * default.
	 */
	private void constructWithTrace(ServerContext sc, String setupFile) throws Exception
	{
		if (_defaultInstance == null) 
		{ 
			_defaultInstance = this; 
		}
		else 
		{
			throw new Exception(IResource.getString("MGR_ONE_INSTANCE_ONLY"));
		}
		try
		{
			// The context must be an MLServerContext; any failure, including a bad cast, is
			// printed and then rethrown to the caller.
			construct((MLServerContext)sc, setupFile);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
	}
	
	public static Manager getDefaultInstance()
	{
		return _defaultInstance;
	}

	/**
	 * Order matters: properties must be merged before the common keys are removed, and those keys
	 * must be gone before setupManageables parses bracketed names. Listeners are added only after
	 * every object has initialized, so a failed init leaves no listeners registered.
	 */
	private void construct(MLServerContext sc, String setupFile) throws Exception
	{
		_sc = sc;
		_setupFile = setupFile;
		// Registered before any configuration is read, so allocUserListener may be called from
		// this point on.
		_sc.setSISListenerFactory(this);
		_sc.setPollNAListenerFactory(this);

		if (_setupFile == null || _setupFile.equals("")) {
			_setupFile = SETUP_FILE_DEFAULT;
		}
		else {
			_setupFile = _setupFile.trim();
		}

		loadProperties();

		consumeCommonProperties();
		
		// Verbosity above 99 dumps the merged properties, which still hold the bracketed keys, to
		// standard output.
		if (_verbosity > 99 && _prop != null) {
			_prop.list(System.out);		
		}
		
		setupManageables();
		
		initManageables();

		if (_sc != null) {
			_sc.addShutdownListener(this);
			_sc.addServerStartedListener(this);
			_sc.addPrimaryServerListener(this, "QAnywhere");
		}

		// Proxy startup runs on its own thread so that construction returns without waiting;
		// waitForStartupFinish joins this thread.
		_startupTask = new SpawnAsSecondary();
		_startupTask.start();
	}

	/**
	 * Example: a file with verbosity=3 gives 3; only global.verbosity=5 gives 5; neither gives 0.
	 * If both are present, "verbosity" wins and both are removed. A non-numeric value makes
	 * parseInt throw NumberFormatException.
	 */
	private void consumeCommonProperties()
	{
		String verbosityString = _prop.getProperty(VERBOSITY_TAG);

		if (verbosityString == null) {
			verbosityString = _prop.getProperty(ALT_VERBOSITY_TAG, VERBOSITY_DEFAULT);
		}
		else {
			_prop.remove(VERBOSITY_TAG);
		}

		_prop.remove(ALT_VERBOSITY_TAG);

		_verbosity = Integer.parseInt(verbosityString);
	}

	/**
	 * Server properties are loaded first and file lines second into the same Properties, so a file
	 * key replaces a server key with the same name.
	 */
	private void loadProperties() throws IOException, FileNotFoundException
	{
		loadPropertiesFromServer();

		FileReader f = null;
		BufferedReader b = null;

		try {
			f = new FileReader(_setupFile);

			b = new BufferedReader(f);
			printLn(PRINT_LABEL, IResource.getString("MGR_LOADING_SETUP_FILE", _setupFile));

			int lineNum = 1;
			String line;
			String longLine = null;
			// Lines ending in a backslash continue on the next line.
			while ((line = b.readLine()) != null) {
				String trimmed = line.trim();

				// Each physical line is trimmed before joining, so spaces around the break are
				// lost: "a=1 \" followed by "  2" yields loadLine("a=12").
				if (longLine == null) {
					if (trimmed.endsWith("\\")) {
						longLine = trimmed.substring(0, trimmed.length() - 1);
					}
					else {
						loadLine(trimmed);
					}
				}
				else {
					if (trimmed.endsWith("\\")) {
						longLine += trimmed.substring(0, trimmed.length() - 1);
					}
					else {
						loadLine(longLine + trimmed);
						longLine = null;
					}
				}
			}

			// Flushes a continuation left open when the last line ends in a backslash; with
			// nothing pending, loadLine returns at once on null.
			loadLine(longLine);
		}
		catch (FileNotFoundException e) {
			// Only the default file may be absent; the properties from the server are kept and
			// loading ends quietly.
			if (_setupFile.equals(SETUP_FILE_DEFAULT)) {
				return;
			}
			else {
				throw e;
			}
		}
		finally {
			if (b != null) {
				try { 
					b.close(); 
				}
				catch (IOException e) {
				}
				b = null;
			}

			if (f != null) {
				try {
					f.close();
				}
				catch (IOException e) {
				}
				f = null;
			}
		}
	}

	/**
	 * Comment prefixes are checked before trimming, which is fine because loadProperties passes
	 * trimmed lines. The scan finds the first '=' not preceded by a backslash, so "a\=b=c" splits
	 * at the second '=' and gives the name "a=b" and the value "c".
	 */
	private void loadLine(String line)
	{
		if (line == null || line.length() == 0 || line.startsWith("#") ||
			line.startsWith("!") || line.startsWith("//")) {
			return;
		}

		line = line.trim();

		int offset;
		int equalSignPos = -1;
		boolean escapeChar = false;

		for (offset = 0; offset < line.length(); offset++) {
			if (escapeChar) {
				escapeChar = false;
				continue;
			}

			char c = line.charAt(offset);
			if (c == '=') {
				equalSignPos = offset;
				break;
			}
			
			if (c == '\\') {
				escapeChar = true;
			}
		}

		// A line with no '=', or with '=' as its last character, is treated only as a possible
		// scope directive. A plain "key=" with an empty value is therefore dropped rather than
		// stored.
		if (equalSignPos == -1 || equalSignPos == line.length() - 1) {
			Matcher m;
			// Example: "Begin smtp (gw1)" sets alias "smtp" and name "gw1", and stores
			// "smtp(gw1).enable"="yes". A later "host=x" becomes "smtp(gw1).host". Scopes do not
			// nest: a new begin replaces the current scope, and "end" in any case closes it.
			if ((m = _beginScopePattern.matcher(line)).matches()) {
				_scopeClassAlias = m.group(1).trim();
				_scopeName = m.group(2).trim();
				_prop.setProperty(_scopeClassAlias + "(" + _scopeName + ")." + ENABLE_TAG, "yes");
			}
			else if (line.toLowerCase(Locale.ENGLISH).equals(END_SCOPE)) {
				_scopeClassAlias = null;
				_scopeName = null;
			}

			return;
		}
		else {
			String name;
			String value = line.substring(equalSignPos + 1);

			value = unEscape(value.trim());

			// Outside a scope the key is taken as written, so it must already carry its own
			// alias(name). prefix.
			if (_scopeName == null) {
				name = line.substring(0, equalSignPos);
				name = unEscape(name.trim());
			}
			else {
				name = _scopeClassAlias + "(" + _scopeName + ")." + 
					line.substring(0, equalSignPos).trim();
			}

			_prop.setProperty(name, value);
		}

		return;
	}

	/**
	 * Each property set is flattened by prefixing its keys with "setName.", except for the set
	 * with an empty name. Example: set "smtp(gw1)" with key "host" becomes "smtp(gw1).host".
	 */
	private void loadPropertiesFromServer()
	{
		_prop = new Properties();

		Iterator propertySetNamesI = _sc.getPropertySetNames("SIS");

		while (propertySetNamesI.hasNext()) {
			String propertySetName = (String)propertySetNamesI.next();
			Properties props = _sc.getProperties("SIS", propertySetName);
			Enumeration e = props.propertyNames();

			while (e.hasMoreElements()) {
				String propName = (String)e.nextElement();
				String propValue = props.getProperty(propName);
				
				// Skip properties without a value.
				if (propValue == null) continue;
				if (propertySetName.length() == 0) {
					_prop.setProperty(propName, propValue);
				}
				else {
					_prop.setProperty(propertySetName + "." + propName, propValue);
				}
			}
		}
	}

	private String unEscape(String str)
	{
		int len = str.length();
		int offset = 0;
		boolean escapeChar = false;
		StringBuffer b = new StringBuffer(len);

		while (offset < len) {
			char c = str.charAt(offset);
			if (escapeChar) {
				escapeChar = false;

				switch (c)
				{
					case 'b' :
						b.append("\b");
						break;
					case 't' :
						b.append("\t");
						break;
					case 'n' :
						b.append("\n");
						break;
					case 'f' :
						b.append("\f");
						break;
					case 'r' :
						b.append("\r");
						break;
					case '"' :
						b.append("\"");
						break;
					case '\'' :
						b.append("\'");
						break;
					case '\\' :
						b.append("\\");
						break;
					case 'x' :
						// The offset moves past the digits here; the increment at the end of the
						// loop then steps past the last digit.
						b.append((char)Integer.parseInt(str.substring(offset + 1, offset + 3), 16));
						offset += 2;
						break;
					case 'u' :
						b.append((char)Integer.parseInt(str.substring(offset + 1, offset + 5), 16));
						offset += 4;
						break;
					case 'e' :
						//
						// Not strictly java but nice to have for ANSI escape sequences.
						//
						b.append((char)27);
						break;
					default :
						b.append(c);
						break;
				}
			}
			else {
				if (c == '\\') {
					escapeChar = true;
				}
				else {
					b.append(c);
				}
			}

			offset++;
		}

		if (escapeChar) {
			b.append('\\');
		}

		return b.toString();
	}

	/**
	 * The flag is set first so that printErrLn stays silent during teardown. Errors from teardown
	 * are printed rather than thrown, and the SIS factory is then cleared so that no new listeners
	 * are allocated.
	 */
	public void shutdownPerformed(ServerContext sc)
	{
		printInfoLn(3, "Shutdown requested");

		_shutdown = true;

		try {
			finiManageables();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		_sc.setSISListenerFactory(null);
	}

	public boolean isShutdownRequested()
	{
		return _shutdown;
	}

	public MLServerContext getServerContext()
	{
		return _sc;
	}

	/**
	 * Walks the superclass chain, comparing class names with the Gateway class, until
	 * getSuperclass returns null. A class that cannot be loaded counts as not a gateway.
	 */
	private static boolean isGatewayClass(String className)
	{
		try {
			Class cls = Class.forName(className);

			for (;;) {
				if (cls == null) {
					break;
				}

				if (cls.getName().equals(GATEWAY_CLASS)) {
					return true;
				}

				cls = cls.getSuperclass();
			}
		}
		catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * The gateway test comes first, so any subclass of Gateway is placed in the gateway map.
	 * Notifier and carrier need an exact class-name match, and any other class gives null.
	 */
	private SortedMap getMap(String className)
	{
		if (isGatewayClass(className)) {
			return _gatewayMap;
		}

		if (className.equals(NOTIFIER_CLASS)) {
			return _notifierMap;
		}

		if (className.equals(CARRIER_CLASS)) {
			return _carrierMap;
		}

		return null;
	}

	/**
	 * Synchronized so that concurrent callers get one object per name. Maps are keyed by name
	 * only, so a second key with the same name in the same map reuses the object created first.
	 */
	private synchronized Manageable getOrCreateManageable(String className, 
														  String manageableName) throws Exception
	{
		Manageable m = null;

		SortedMap map = getMap(className);
		if (map == null) {
			return null;
		}

		m = (Manageable)map.get(manageableName);
		if (m != null) {
			return m;
		}

		// Needs a public no-argument constructor. The object is created before the Manageable
		// check, so a wrong class still runs its constructor.
		Object o = Class.forName(className).newInstance();

		if (!(o instanceof Manageable)) {
			throw new Exception(IResource.getString("MGR_NON_MANAGEABLE", className));
		}

		m = (Manageable)o;
		m.setName(manageableName);
		m.setProperties(new Properties());
		m.setServerContext(_sc);
		m.setManager(this);

		map.put(manageableName, m);

		return m;
	}

	/**
	 * Example: key "SMTP(gw1).host" gives alias "SMTP", which is looked up as "smtp" to find the
	 * SMTP gateway class, name "gw1" and sub-key "host". An unknown alias is used as a class name.
	 * The first bad key throws, and manageables created before it remain in their maps.
	 */
	private void setupManageables() throws Exception
	{
		Manageable m;

		Enumeration e = _prop.propertyNames();

		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();

			int openBracketPos = key.indexOf('(');
			int closeBracketPos = key.lastIndexOf(").");

			if (openBracketPos == -1 || closeBracketPos == -1 || closeBracketPos < openBracketPos)
				throw new Exception(IResource.getString("MGR_PROP_MISSING_BRACKET", key));

			String nameAlias = key.substring(0, openBracketPos);
			String className = _aliases.getProperty(nameAlias.toLowerCase(Locale.ENGLISH), nameAlias);
			String name = key.substring(openBracketPos + 1, closeBracketPos).trim();
			String subKey = key.substring(closeBracketPos + 2);
			String value = _prop.getProperty(key);

			m = getOrCreateManageable(className, name);

			if (m == null)
				throw new Exception(IResource.getString("MGR_PROP_BAD_CLASSALIAS", nameAlias));

			m.getProperties().setProperty(subKey, value);
		}
	}

	/**
	 * Matching ignores case; a null argument throws NullPointerException. A value may be neither
	 * yes nor no, which yesNoOrThrow turns into an error.
	 */
	public static boolean isYes(String yesNoValue)
	{
		yesNoValue = yesNoValue.toLowerCase(Locale.ENGLISH);

		if (yesNoValue.equals("y") || yesNoValue.equals("yes") || yesNoValue.equals("1") || yesNoValue.equals("t") ||
			yesNoValue.equals("true") || yesNoValue.equals("on"))
			return true;

		return false;
	}

	public static boolean isNo(String yesNoValue)
	{
		yesNoValue = yesNoValue.toLowerCase(Locale.ENGLISH);

		if (yesNoValue.equals("n") || yesNoValue.equals("no") || yesNoValue.equals("0") || yesNoValue.equals("f") ||
			yesNoValue.equals("false") || yesNoValue.equals("off"))
			return true;

		return false;
	}

	public static boolean yesNoOrThrow(String name, String key, String value) throws Exception
	{
		if (isYes(value)) 
			return true;
		else if (isNo(value)) 
			return false;
		else
			throw new Exception(IResource.getString("MGR_INVALID_YES_NO_VALUE", key, name));
	}

	/**
	 * Example: 3725 gives "1 hour 2 mins 5 secs", 3600 gives "1 hour", and 0 gives an empty
	 * string.
	 */
	public static String secondToTimeString(long seconds)
	{
		long secs = seconds % 60;
		long mins = (seconds / 60) % 60;
		long hours = (seconds / 60 / 60);

		String timeString = "";

		if (hours != 0) {
			timeString = String.valueOf(hours) + " hour";
			if (hours > 1) {
				timeString += "s";
			}
		}

		if (mins != 0) {
			timeString += " " + String.valueOf(mins) + " min";
			if (mins > 1) {
				timeString += "s";
			}
		}

		if (secs != 0) {
			timeString += " " + String.valueOf(secs) + " sec";
			if (secs > 1) {
				timeString += "s";
			}
		}

		return timeString.trim();
	}

	//
	// Interprets plain numerical values as seconds.
	//
	public static long parseTimeToSecond(String timeString) throws Exception
	{
		return parseTimeToSecond(timeString, 1);
	}

	/**
	 * Units must appear in the order days, hours, minutes, seconds; any may be missing, and spaces
	 * are optional, so "1h30m" works. Example: "1d 2h" gives 86400 + 7200 = 93600. The scale
	 * applies only to a bare number: "90" with scale 60 gives 5400. An empty string matches and
	 * gives 0.
	 */
	public static long parseTimeToSecond(String timeString, int scale) throws Exception
	{
		long days, hours, mins, secs;

		String normalized = timeString.trim().toLowerCase(Locale.ENGLISH);

		Pattern p = Pattern.compile("(\\d+)|" +
									"(((\\d+)(\\s*d(ays?)?))?\\s*" +
									"((\\d+)(\\s*h(ours?)?))?\\s*" +
									"((\\d+)(\\s*m(in(ute)?s?)?))?\\s*" +
									"((\\d+)(\\s*s(ec(ond)?s?)?))?)");

		Matcher m = p.matcher(normalized);
		if (!m.matches()) {
			throw new Exception(IResource.getString("MGR_BAD_TIME_AMOUNT", timeString));
		}

		//
		// Permits just numbers.
		//

		if (m.group(1) != null) {
			return Integer.parseInt(m.group(1)) * scale;
		}

		days = 0;
		if (m.group(4) != null) {
			days = Integer.parseInt(m.group(4));
		}

		hours = 0;
		if (m.group(8) != null) {
			hours = Integer.parseInt(m.group(8));
		}

		mins = 0;
		if (m.group(12) != null) {
			mins = Integer.parseInt(m.group(12));
		}

		secs = 0;
		if (m.group(17) != null) {
			secs = Integer.parseInt(m.group(17));
		}

		return 24L * 60L * 60L * days + 60L * 60L * hours + 60L * mins + secs;
	}

	/**
	 * Disabled objects are removed from the map so that later lookups cannot find them. Enabled
	 * objects lose the enable key before init, so init sees only their own settings. A missing or
	 * unrecognized value throws.
	 */
	private void initManageables(Map map) throws Exception
	{
		Iterator i = map.values().iterator();
		while (i.hasNext()) {
			Manageable m = (Manageable)i.next();

			String enableValue = m.getProperties().getProperty(ENABLE_TAG);

			// For these two names an explicit no is replaced by a JVM system property, which
			// defaults to "no".
			if (m.getName().equals("QAnyNotifier_client") || 
				m.getName().equals("QAnyLWNotifier_client")) {
				if (enableValue != null && isNo(enableValue)) {
					enableValue = System.getProperty("welredex.message.server.notifier.enable", "no");
				}
			}

			if (enableValue == null) {
				throw new Exception(IResource.getString("MGR_MISSING_ENABLE_TAG", m.getName()));
			}

			if (isYes(enableValue)) {
				m.getProperties().remove(ENABLE_TAG);
				m.init();
			}
			else if (isNo(enableValue)) {
				i.remove();
				continue;
			}
			else {
				throw new Exception(IResource.getString("MGR_INVALID_YES_NO_VALUE", ENABLE_TAG, m.getName()));
			}
		}
	}

	private void initListenerContextManager() throws Exception
	{
		_listenerContextManager = new ListenerContextManager("Internal", _sc, this);
		_listenerContextManager.init();
	}

	private void initSchedulers() throws Exception
	{
		Iterator i = _schedulers.iterator();
		
		while (i.hasNext()) {
			Scheduler s = (Scheduler)i.next();
			s.init();
		}
	}

	/**
	 * With true, only non-compound gateways are handled; with false, only compound ones. Enable
	 * handling is the same as in initManageables.
	 */
	private void initGateways(boolean skipCompoundGateways) throws Exception
	{
		Iterator i = _gatewayMap.values().iterator();
		while (i.hasNext()) {
			Gateway m = (Gateway)i.next();
			if (skipCompoundGateways) {
				if (m.isCompoundGateway()) {
					continue;
				}
			}
			else if (!m.isCompoundGateway()) {
				continue;
			}

			String enableValue = m.getProperties().getProperty(ENABLE_TAG);

			if (enableValue == null) {
				throw new Exception(IResource.getString("MGR_MISSING_ENABLE_TAG", m.getName()));
			}

			if (isYes(enableValue)) {
				m.getProperties().remove(ENABLE_TAG);
				m.init();
			}
			else if (isNo(enableValue)) {
				i.remove();
				continue;
			}
			else {
				throw new Exception(IResource.getString("MGR_INVALID_YES_NO_VALUE", ENABLE_TAG, m.getName()));
			}
		}
	}

	private void initGateways() throws Exception
	{
		// Simple gateways first, then compound ones.
		initGateways(true);
		initGateways(false);
	}

	/**
	 * Fixed order: listener context manager, carriers, gateways, notifiers, then schedulers. A
	 * throw part way through leaves the later groups uninitialized.
	 */
	private void initManageables() throws Exception
	{
		initListenerContextManager();
		initManageables(_carrierMap);
		initGateways();
		initManageables(_notifierMap);
		initSchedulers();
	}

	private class SpawnAsSecondary extends Thread 
	{	
		public SpawnAsSecondary()
		{
		}

		public void run()
		{
			// Runs on the startup thread so that construction does not block on proxy startup.
			_listenerContextManager.beginProxy();
		}
	}
	
	private class PrimaryPromotion extends Thread 
	{	
		public PrimaryPromotion()
		{
		}

		public void run()
		{
			startPrimary();
		}
	}

	/**
	 * An exception from one scheduler is printed and stops the remaining schedulers from starting.
	 */
	public void startPrimary()
	{
		try {
			_listenerContextManager.becomePrimary();

			Iterator i = _schedulers.iterator();
			
			while (i.hasNext()) {
				Scheduler s = (Scheduler)i.next();

				s.start();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	//
	// Use to go primary.
	//

	public void serverIsPrimary(ServerContext sc, String primaryName)
	{
		printInfoLn(2, "This is the primary MobiLink server");

		// Replaces the startup thread reference, so later waitForStartupFinish calls join the
		// promotion thread instead of the proxy thread.
		_startupTask = new PrimaryPromotion();

		try {
			_startupTask.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//
	// Waits until the SIS Manager has finished starting up.
	//
	// Returns false if the wait times out or fails.
	//
	public boolean waitForStartupFinish()
	{
		// Polls up to ten times, one second apart, for a startup thread. The join that follows has
		// no time limit.
		int i = 0;
		while (i < 10 && _startupTask == null) { 
			try {
				Thread.sleep(1000);
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			i++;
		}

		if (_startupTask == null) return false;

		try {
			_startupTask.join();
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	//
	// Signals the actual startup of the server instance.
	//
	public void serverStarted(ServerContext sc)
	{
		_serverStarted = true;
	}

	public boolean isServerStarted()
	{
		return _serverStarted;
	}

	/**
	 * Each object is finished and then removed. An exception stops the loop and leaves the
	 * remaining entries in the map.
	 */
	private void finiManageables(Map map) throws Exception
	{
		Iterator i = map.values().iterator();
		while (i.hasNext()) {
			Manageable m = (Manageable)i.next();
			m.fini();
			i.remove();
		}
	}
	
	private void finiSchedulers() throws Exception
	{
		Iterator i = _schedulers.iterator();
		while (i.hasNext()) {
			Scheduler s = (Scheduler)i.next();
			s.fini();
			i.remove();
		}
	}

	/**
	 * Teardown order: schedulers, notifiers, carriers, gateways, then the listener context
	 * manager.
	 */
	private void finiManageables() throws Exception
	{
		finiSchedulers();
		finiManageables(_notifierMap);
		finiManageables(_carrierMap);
		finiManageables(_gatewayMap);
		finiListenerContextManager();
	}

	private void finiListenerContextManager() throws Exception
	{
		if (_listenerContextManager != null) {
			_listenerContextManager.fini();
		}
	}

	public ListenerContextManager getListenerContextManager()
	{
		return _listenerContextManager;
	}

	public Gateway getGateway(String name)
	{
		return (Gateway)_gatewayMap.get(name);
	}

	public void removeGateway(String name)
	{
		_gatewayMap.remove(name);
	}

	public Notifier getNotifier(String name)
	{
		return (Notifier)_notifierMap.get(name);
	}

	/**
	 * Linear scan by numeric id that returns the first match, or null.
	 */
	public Notifier getNotifier(int id)
	{
		Iterator i = _notifierMap.values().iterator();
		while (i.hasNext()) {
			Notifier n = (Notifier)i.next();
			if (n.getId() == id) {
				return n;
			}
		}

		return null;
	}

	/**
	 * Needs a constructed default instance. On the primary the named local notifier is polled, and
	 * an unknown name is silently ignored; otherwise the request is forwarded by name.
	 */
	public static void pollNow(String notifierName)
	{
		Manager mgr = Manager.getDefaultInstance();
		ListenerContextManager lcm = mgr.getListenerContextManager();

		if (lcm.isPrimary()) {
			Notifier notifier = mgr.getNotifier(notifierName);
			if (notifier != null) {
				notifier.pollNow();
			}
		}
		else {
			lcm.immediateSendPollNow(notifierName);
		}
	}

	/**
	 * On the primary the note comes from the local notifier; otherwise it comes from the notes
	 * broadcast for that notifier name.
	 */
	public static LPNote getNote(String notifierName, String noteName)
	{
		Manager mgr = Manager.getDefaultInstance();
		ListenerContextManager lcm = mgr.getListenerContextManager();

		if (lcm.isPrimary()) {
			Notifier notifier = mgr.getNotifier(notifierName);
			if (notifier == null) {
				return null;
			}
			return notifier.getNote(noteName);
		}
		else {
			Map noteMap = lcm.getBroadcastedNotes(notifierName);
			if (noteMap == null) {
				return null;
			}
			return (LPNote)noteMap.get(noteName);
		}
	}

	public void removeNotifier(String name)
	{
		_notifierMap.remove(name);
	}

	public int getVerbosity()
	{
		return _verbosity;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

	public void printLn(String line)
	{
		printLn(_name, line);
	}

	public String stackTraceToString(Throwable t)
	{
		String str = null;
		PrintStream p = null;

		try 
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			p = new PrintStream(b);
			t.printStackTrace(p);
			p.close();
			b.close();
			str = b.toString();
		}
		catch(IOException e)
		{
		}

		return str;
	}

	/**
	 * Prints when the configured verbosity is at least the given level: with verbosity 2, level 2
	 * prints and level 3 does not.
	 */
	public void printInfoLn(int verbosity, String line)
	{
		if (_verbosity < verbosity) return;

		printLn(line);
	}

	public void printErrLn(String line)
	{
		if (!_shutdown) {
			printErrLn(_name, line);
		}
	}

	/**
	 * Informational lines carry "<SISI>" and error lines "<SISE>"; both go to standard output.
	 */
	public void printLn(String module, String line)
	{
		System.out.println("<SISI><" + module + ">: " + line);
	}

	public void printLn(String module, String sublabel, String line)
	{
		System.out.println("<SISI><" + module + "> [" + sublabel + "]: " + line);
	}

	public void printInfoLn(int verbosity, String module, String line)
	{
		if (_verbosity < verbosity) return;

		printLn(module, line);
	}

	public void printInfoLn(int verbosity, String module, String sublabel,
			String line)
	{
		if (_verbosity < verbosity) return;

		printLn(module, sublabel, line);
	}

	public void printErrLn(String module, String line)
	{
		System.out.println("<SISE><" + module + ">: " + line);
	}

	public void printErrLn(String module, String sublabel, String line)
	{
		System.out.println("<SISE><" + module + "> [" + sublabel + "]: " + line);
	}

	/**
	 * Aliases are stored in lower case, matching the lower-case lookup in setupManageables. They
	 * apply only to keys parsed afterwards.
	 */
	public static void addOrReplaceAlias(String alias, String className)
	{
		_aliases.setProperty(alias.toLowerCase(Locale.ENGLISH), className);
	}

	public static String removeAlias(String alias)
	{
		return (String)_aliases.remove(alias.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Compares network provider ids without regard to case and returns the first carrier that
	 * matches.
	 */
	public Carrier getCarrier(String id)
	{
		Carrier c;
		Iterator i = _carrierMap.values().iterator();

		while (i.hasNext()) {
			c = (Carrier)i.next();
			if (c.getNetworkProviderID().toLowerCase(Locale.ENGLISH).equals(id.toLowerCase(Locale.ENGLISH))) {
				return c;
			}
		}

		return null;
	}

	/**
	 * Result codes of 3000 and above, or an empty notifier id, are ignored. The ids come in as
	 * strings and are parsed, so non-numeric text throws NumberFormatException. An unknown
	 * notification is only logged, while an unknown notifier or an invalid ack code throws.
	 */
	public static void receiveConfirmation(InOutInteger announceResultCode,
			String streamType,
			String streamAddress,
			String notifierId,
			String notificationIdString,
			String ackCodeString,
			String ackData,
			String ackDataFormat) 
			throws Exception
	{
		//
		// Nothing to confirm for result codes of 3000 and above.
		//
		if (announceResultCode != null && announceResultCode.getValue() >= 3000) {
			return;
		}

		//
		// No notifier id given.
		//
		if (notifierId.length() == 0) {
			return;
		}

		Manager mgr = getDefaultInstance();
		if (mgr == null) {
			throw new Exception(IResource.getString("MGR_NOT_STARTED"));
		}

		Notifier n = mgr.getNotifier(Integer.parseInt(notifierId));
		if (n == null)
			throw new Exception(IResource.getString("MGR_NOTIFIER_NOT_FOUND", notifierId));

		Notification m = n.getNotification(notificationIdString);
		if (m == null) {
			n.printErrLn(IResource.getString("NOTIFIER_NOT_FOUND_CONFIRMING_REQ", notificationIdString));
			return;
		}

		int ackCode = Integer.parseInt(ackCodeString);
		if (!Ack.isValidCode(ackCode)) {
			throw new Exception(IResource.getString("MGR_INCOMPATIBLE_LSN"));
		}

		m.receiveAck(ackCode, streamAddress, streamType, ackData, ackDataFormat);
	}

	/**
	 * Same routing as receiveConfirmation, but takes numeric ids and does no result-code check.
	 */
	public static void receiveInStreamConfirmation(String streamType,
			String streamAddress,
			int notifierId,
			int notificationId,
			int ackCode, 
			String ackData,
			String ackDataFormat) 
			throws Exception
	{
		Manager mgr = getDefaultInstance();
		if (mgr == null) {
			throw new Exception(IResource.getString("MGR_NOT_STARTED"));
		}

		Notifier n = mgr.getNotifier(notifierId);
		if (n == null)
			throw new Exception(IResource.getString("MGR_NOTIFIER_NOT_FOUND", String.valueOf(notifierId)));

		Notification m = n.getNotification(notificationId);
		if (m == null) {
			n.printErrLn(IResource.getString("NOTIFIER_NOT_FOUND_CONFIRMING_REQ", String.valueOf(notificationId)));
			return;
		}

		if (!Ack.isValidCode(ackCode)) {
			throw new Exception(IResource.getString("MGR_INCOMPATIBLE_LSN"));
		}

		m.receiveAck(ackCode, streamAddress, streamType, ackData, ackDataFormat);
	}

	/**
	 * Wires the scheduler to this manager. The set keeps one copy per object, and schedulers are
	 * started only by startPrimary.
	 */
	public void add(Scheduler s)
	{
		s.setServerContext(_sc);
		s.setManager(this);
		_schedulers.add(s);
	}

	public UserListener allocUserListener(long nativeHandle, String user)
	{
		return new ListenerContext(nativeHandle, user);
	}

	/**
	 * Static, so alias changes affect every instance. Keys are lower case and values are fully
	 * qualified class names.
	 */
	private static Properties _aliases = new Properties();
	private static Manager _defaultInstance = null;
	private MLServerContext _sc = null;
	private String _setupFile;
	private Properties _prop;
	private int _verbosity;
	/**
	 * TreeMaps keep names sorted, so objects of one kind are initialized and finished in name
	 * order.
	 */
	private SortedMap _gatewayMap = new TreeMap(); 
	private SortedMap _notifierMap = new TreeMap(); 
	private SortedMap _carrierMap = new TreeMap();
	private Set _schedulers = new HashSet();
	/**
	 * Group 1 takes the alias and group 2 the name in parentheses. Both may carry surrounding
	 * spaces, which loadLine trims.
	 */
	private static Pattern _beginScopePattern = Pattern
			.compile("[Bb][Ee][Gg][Ii][Nn]\\s+(.+)\\s*\\((.+)\\)");
	private static final String END_SCOPE = "end";
	/**
	 * Scope state persists across lines until an "end" or a new begin, so a scope left open in the
	 * file prefixes every later key.
	 */
	private String _scopeClassAlias = null;
	private String _scopeName = null;
	private ListenerContextManager _listenerContextManager = null;
	private String _name = "SISManager";
	private Thread _startupTask = null;
	private boolean _serverStarted = false;
	private boolean _shutdown = false;
	
	static
	{
		_aliases.setProperty("notifier", NOTIFIER_CLASS);
		_aliases.setProperty("smtp", SMTPGATEWAY_CLASS);
		_aliases.setProperty("smtpgateway", SMTPGATEWAY_CLASS);
		_aliases.setProperty("sync", SYNCGATEWAY_CLASS);
		_aliases.setProperty("syncgateway", SYNCGATEWAY_CLASS);
		_aliases.setProperty("udp", UDPGATEWAY_CLASS);
		_aliases.setProperty("udpgateway", UDPGATEWAY_CLASS);
		_aliases.setProperty("sybase365http", SYBASE365HTTPGATEWAY_CLASS);
		_aliases.setProperty("sybase365h", SYBASE365HTTPGATEWAY_CLASS);
		_aliases.setProperty("sybase365httpgateway", SYBASE365HTTPGATEWAY_CLASS);
		_aliases.setProperty("beshttp", BESHTTPGATEWAY_CLASS);
		_aliases.setProperty("besh", BESHTTPGATEWAY_CLASS);
		_aliases.setProperty("beshttpgateway", BESHTTPGATEWAY_CLASS);
		_aliases.setProperty("carrier", CARRIER_CLASS);
		_aliases.setProperty("devicetracker", DEVICETRACKER_CLASS);
	}
}
