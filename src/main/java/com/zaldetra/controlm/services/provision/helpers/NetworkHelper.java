package com.zaldetra.controlm.services.provision.helpers;

import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Port-probing helper. Ports handed out by getFreePort go into a static list shared by all
 * instances, so one JVM never hands out the same port twice.
 */
public class NetworkHelper {
	
	private static final ProvisionLogger logger = ProvisionLogger.getLogger(NetworkHelper.class.getName());

	private static final String ERR_USAGE_CHECK		= "Exception raised during port (%d) usage check: %s";
	private static final String ERR_SOCKET_CLOSE	= "Exception raised during socket close: %s";

	private static final String ETC_SERVICES	= "/etc/services";
	private static final String NIS_SERVICES	= "ypcat services";
	
	private Integer timeout = 4000;
	
	/**
	 * Starts with 7036-7038, so those ports are never returned. getFreePort adds each port it
	 * returns.
	 */
	private static final ArrayList<Integer> _usedPort = Stream.of(7036, 7037, 7038)
						 .collect(Collectors.toCollection(ArrayList::new)); 
	/**
	 * Variables in case of work around for network configration issue
	 */
	private int _workAroundCounter = 0;
	/**
	 * State for the consecutive-failure cutoff in CheckBindingForAllLocalAdresses. It is kept per
	 * instance and reset after any port that binds on every address.
	 */
	private int _workAroundPrevPort = 0;
	
	class AddressStruct {
    	InetAddress _address;
    	
    	/** true if host address is reachable */
    	boolean _reachableStatus ;
    	/** true if host address tested */
    	boolean _tested ;
    	/**
    	 * Ctor
    	 * @param address address to test
    	 */
    	AddressStruct(InetAddress address) {
    		_address = address;
    		_reachableStatus = false;
    		_tested = false;    		
    	}
    }
    /**
     * local ip adress of NIC to check for free ports
     */
    static ArrayList<AddressStruct> _addresses = new ArrayList<AddressStruct>();

	/**
	 * Runs during class initialization, so it must stay below the logger field that lookUpHostName
	 * uses. May be null if no name can be found.
	 */
	private static String hostName = lookUpHostName();
	
	/**
	 * will load IP adress once. 
	 * NIC adress will be used for ports check 
	 * @throws UnknownHostException 
	 */
	private synchronized void loadIpAddressesIfNeeded() throws UnknownHostException {
		// if addressess where already loaded once, do not do it again
		if (_addresses.isEmpty()) {
			// Loaded once per JVM into the static list. The cached reachability results on each
			// entry are reused by later checks.
			InetAddress[] localAddresses = InetAddress.getAllByName(hostName);
			for (int idx=0; idx < localAddresses.length; idx++ ) {
				_addresses.add(new AddressStruct(localAddresses[idx]));
			}		
		}	
	}


	/** Looks for free port for the user (DB, GUI,WS and other ports)
	 * @param initialPort - initial port to check
	 * @param range - max range in which to search for free port
	 * 
	 * @return free port on the machine , if found
	 */
	public  String getFreePort(String initialPort, int range){

		// Checks ports initialPort to initialPort+range-1. A non-numeric initialPort throws
		// NumberFormatException. Example: getFreePort("7036", 2) tries only 7036 and 7037, both
		// preset as used, so it returns null.
		Integer initialPortInt = Integer.parseInt(initialPort);
		for (Integer port = initialPortInt; port < initialPortInt + range;port++){
			logger.debug("check if port {} free", port);			

			// The cheap list lookup runs first. The reservation check may read /etc/services and
			// run an external command for every port.
			if (!_usedPort.contains(port) && !isPortBusy(port.toString()) && !isPortReserved(port.toString())){
				logger.debug("found free port {}", port);	
				_usedPort.add(port);
				return port.toString();
			}
		}
		logger.warn("could NOT find free port, search range {}-{}", initialPort, initialPortInt + range);
		return null;
	}
	
	/**
	 * 
	 * check if specified host is alias (has a different common name)
	 * @param alias ip address or host name
	 * @return true if it is alias
	 */
	boolean isAlias(String alias) {

		// If the host cannot be resolved there is no local address to compare, so the name is not
		// an alias.
		try {
			loadIpAddressesIfNeeded();
		} catch (UnknownHostException e) {
			// it is not alias if not found
			return false;
		}
		for( int i = 0; i < _addresses.size(); i++) {
			// Only the first label is compared, ignoring case: "srv" matches a local address named
			// "srv.domain".
			if (alias.equalsIgnoreCase(_addresses.get(i)._address.getHostName().split("\\.")[0])  || 
				alias.equalsIgnoreCase(_addresses.get(i)._address.getCanonicalHostName().split("\\.")[0])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if specific port is in use. 
	 * In case question matter is more then port busy this method should be overloaded
	 * @param port2check - the port to check
	 * @return true - if port is in use , false if not 
	 */
	public boolean isPortBusy(String port2check){
		
		// Every bind below must succeed. The first failure jumps to a catch and the port is
		// reported busy, and if the host name cannot be resolved every port is reported busy.
		Integer port = Integer.parseInt(port2check);
		
		boolean port_used = false;
		logger.debug("checking if port (" + port2check + ") is in use.", false);
	    
		try {
			// call checkBinding with empty ip adress (winsock will decide which networking device to use)
			checkBinding(null, port, false);
			// test binding by using socket. test will fail if socket will currently bind and listen on the port.
			// test should fail ONLY if perform listen (to avoid listening to port between select port and opening socket)
			
			loadIpAddressesIfNeeded();

			CheckBindingForAllLocalAdresses(_addresses, port );
			
			// Windows does not seems to randomly select local host NIC adress, so check also named local host
			checkBinding(InetAddress.getByAddress(new byte[]{127,0,0,1}), port, false);		
		} catch (UnknownHostException e) {
			logger.debug("failed to resolve adresses fo host " + hostName);
			logger.debug("exception:"+e.getMessage());
			port_used = true;
		} catch (BindException e) {
			logger.debug("faield to bind to port {}, probably is use", port);
			logger.debug("exception:"+e.getMessage());
			port_used = true;
		} catch (IOException e) {
			logger.debug(String.format(ERR_USAGE_CHECK, port, e.getMessage()));
			logger.debug("exception:"+e.getMessage());
			port_used = true;
		}	
		logger.debug("port (" + port2check + ") is used: " + port_used);	
		return port_used;
	}

	/**
	 * @param addresses - addresses to check bind
	 * @param port      - port to check bind
	 * @throws IOException if binding fails
	 */
	private void CheckBindingForAllLocalAdresses(List<AddressStruct> addresses, Integer port) throws IOException {
		// Each address is probed for reachability only once, waiting up to timeout (4000 ms).
		// Unreachable addresses are skipped from then on, because the results persist in the
		// static list.
		try {
			for (AddressStruct hostAdressStruct : addresses) {
				InetAddress hostAdress = hostAdressStruct._address;

				// invoke isReachable() only if inner data indicate issue
				if (hostAdressStruct._tested) {
					// if reachable flag was not set - do not test it again
					if (!hostAdressStruct._reachableStatus)
						continue;
				} else {
					// need to test is reachable
					hostAdressStruct._tested = true;
					if (hostAdress.isReachable(timeout))
						hostAdressStruct._reachableStatus = true; // mark it as reachable

					else
						continue;
				}
				logger.debug(
						"CheckBindingForAllLocalAdresses: Testing port " + port.toString() + " for adress " + hostAdress.getHostAddress());
				checkBinding(hostAdress, port, false);
			}
		} catch (BindException e) {
			// this is work-around - ports are sequential, when user is checking the
			// network configuration (hostname ip is not resolved to be NIC ip) port check
			// will constantly failed (do not use recursion)
			// the work around will break the loop in this situation
			if (_workAroundPrevPort == port - 1) {
				// Counts only a failure on the port right after the previous failing one. The
				// first failure of a run leaves the counter unchanged.
				_workAroundCounter++;
			}
			_workAroundPrevPort = port;
			// From the 200th consecutive increment the bind failure is swallowed, so this check
			// stops marking the port busy. For example, failures on 8000 through 8200 let 8200
			// pass.
			if (_workAroundCounter < 200) {
				// Exception throws when port is used (handled as busy port)
				throw e;
			} else {
				logger.debug("Error - 200 consecutive ports (" +
						(port - 200) + "-" + port +
						") were used, this is unlikely, probably a network configuration problem (hostname ip is not resolved to be NIC ip, skip check");
				// if pattern repeats once again, most chances there will be problem finding
				// services or installing. Do not want to leave user stuck in the loop
			}
		}
		// Reached when every tested address bound or when the cutoff was hit. Either way the next
		// run starts from zero.
		_workAroundPrevPort = 0;
		_workAroundCounter = 0;
	}

	/**
	 * check binding
	 * @param host - host to use (null for auto select)
	 * @param port - port (RESERVED INT, integer only)
	 * @param reuseAllowed - allow reuse
	 * @throws UnknownHostException exception
	 * @throws IOException exception
	 */
	private void checkBinding(InetAddress host, Integer port, boolean reuseAllowed) throws IOException {
		// The socket is closed at once, so nothing holds the port afterward, and another process
		// can take it before the caller opens its own. Close failures are only logged and never
		// mark a port busy.
		ServerSocket serverSocket = null;
		try {
			serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(reuseAllowed);
			serverSocket.bind(new InetSocketAddress(host, port), 0);
		} finally {
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					logger.debug(String.format(ERR_SOCKET_CLOSE, e.getMessage()));
				}
			}
		}
	}

	private boolean isPortInBuffer(BufferedReader bufferedReader, String port){

		boolean port_found = false;

		try{

			String line = bufferedReader.readLine();
			// Matches lines not starting with '#' where the port follows whitespace and precedes
			// "/tcp". A udp-only entry or a blank line does not count. "x  7036/tcp" matches port
			// 7036, but "x 17036/tcp" does not.
			String regexp ="^[^#].*\\s+("+port+")/tcp.*";
			while (line != null){	
				if(line.matches(regexp)){
					port_found = true;
					break;
				}
				line = bufferedReader.readLine();
			}
		} catch (Exception e){
			// A read error counts as not reserved.
			logger.debug("Exception raised during buffer read: " + e.getMessage());
			port_found = false;
		}

		return port_found;
	}

	private boolean isPortReservedLocal(String port2check){

		boolean port_reserved = false;
		logger.debug("checking if port (" + port2check + ") is reserved locally.");

		//check if port is reserved locally
		if (!OsHelper.isWindows()){
			FileReader services = null;

			try {
				// A missing file is only logged, and the port then counts as not reserved locally.
				// On Windows this check always gives false.
				services = new FileReader(ETC_SERVICES);
			} catch (FileNotFoundException e){
				logger.debug("Exception raised during file reader creation: " + e.getMessage());
			}

			if (services != null){
				try (BufferedReader bufferReader = new BufferedReader(services)) {
					port_reserved = isPortInBuffer(bufferReader, port2check);
				} catch (IOException e) {
					logger.debug("Exception raised during file reader close: " + e.getMessage());
				}
			}
		}

		logger.debug("port (" + port2check + ") is reserved locally: " + port_reserved);

		return port_reserved;
	}

	private boolean isPortReservedNIS(String port2check){

		boolean port_reserved = false;
		logger.debug("checking if port (" + port2check + ") is reserved using NIS.");

		//check if port is reserved remotely
		if (!OsHelper.isWindows()){
			Process proc = null;

			try {
				// If ypcat cannot be started, the port counts as not reserved by NIS. Only
				// standard output is read, until the command closes it.
				proc = Runtime.getRuntime().exec(NIS_SERVICES);
			} catch (IOException e) {
				logger.debug("Exception raised during process creation: " + e.getMessage());
			}

			if (proc != null) {
				try(BufferedReader bufferReader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
					port_reserved = isPortInBuffer(bufferReader, port2check);
				} catch (IOException e) {
					logger.error("Cannot read output: {}", e.getMessage());
				}
			}
		}

		logger.debug("port (" + port2check + ") is reserved using NIS: " + port_reserved);

		return port_reserved;
	}

	/**
	 * Checks if specific port is reserved for other services. On Windows this
	 * method will always return false. (Can be overridden).
	 * 
	 * @param port2check
	 *            - the port to check
	 * @return true - if port is reserved, false if not
	 */
	public boolean isPortReserved(String port2check){

		boolean port_reserved = false;
		logger.debug("checking if port (" + port2check + ") is reserved.");

		// Short-circuits, so NIS is queried only when the local file does not list the port.
		port_reserved = isPortReservedLocal(port2check) || isPortReservedNIS(port2check);
		logger.debug("port (" + port2check + ") is reserved: " + port_reserved);

		return port_reserved;
	}
	
	/**
	 * Set HOSTNAME value.
	 * @return hostname value
	 */
	private static String lookUpHostName() {
		String hostname;
		try {
			// Falls back to COMPUTERNAME, then HOSTNAME. The result stays null when neither is
			// set.
			hostname = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			hostname = System.getenv("COMPUTERNAME");
			if (hostname == null) {
				hostname = System.getenv("HOSTNAME");
			}
		}

		if (hostname == null) {
			logger.error("can't get current hostname");
		} else {
			logger.debug("set HOSTNAME to {}", hostname);
		}
		
		return hostname;
	}

	public static String getHostname() {
		return hostName;
	}

	/**
	 * @param arg empty
	 * @throws UnknownHostException exception
	 */ 
	public static void main(String[] arg) throws UnknownHostException {
		NetworkHelper nh = new NetworkHelper();
		System.out.println("free port (should return 7035) : " +  nh.getFreePort("7035", 1000) );
		System.out.println("free port (start from 7036, should return 7039) : " +  nh.getFreePort("7036", 1000 ));
		System.out.println("free port (start from 7036 with range 2, should return null) : " +  nh.getFreePort("7036", 2 ));
		System.out.println("InetAddress.getLocalHost().getCanonicalHostName():" + InetAddress.getLocalHost().getCanonicalHostName());
		System.out.println("InetAddress.getLocalHost():" + InetAddress.getLocalHost().toString());
		System.out.println("COMPUTERNAME:" +  System.getenv("COMPUTERNAME"));
		System.out.println("HOSTNAME:" +  System.getenv("HOSTNAME"));

	}
}
