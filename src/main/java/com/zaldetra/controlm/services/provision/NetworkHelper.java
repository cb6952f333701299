package com.zaldetra.controlm.services.provision;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds a free TCP port. A port must be missing from the in-process list, bind on the wildcard
 * address, each reachable local address and loopback, and have no /tcp entry in /etc/services or
 * NIS.
 */
public class NetworkHelper {
  private static Logger logger = LoggerFactory.getLogger(NetworkHelper.class.getName());
  private static final String ERR_USAGE_CHECK = "Exception raised during port (%d) usage check: %s";
  private static final String ERR_SOCKET_CLOSE = "Exception raised during socket close: %s";
  private static final String ETC_SERVICES = "/etc/services";
  private static final String NIS_SERVICES = "ypcat services";
  private Integer timeout = 4000; // timeout for adress reachable test
  /**
   * Static, so it is shared by all instances. Every port returned by getFreePort is appended, so
   * the same port is not handed out twice in this JVM even before anything binds it.
   */
  private static ArrayList<Integer> _usedPort = Stream.of(7036, 7037, 7038) // ports always treated as already used
      .collect(Collectors.toCollection(ArrayList::new));
  /**
   * Length of the current run of consecutive port numbers whose per-address bind failed. It is
   * reset to 0 whenever the per-address check returns.
   */
  private int _workAroundCounter = 0; // workaround unexpected case of 200 consecutive port blocks
  private int _workAroundPrevPort = 0; // workaround unexpected case of 200 consecutive port blocks

  /*
   * Reachability of each adress of this machine is tested only 1 time per ip.
   */
  class AddressStruct {
    InetAddress _address;
    boolean _reachableStatus;
    boolean _tested;

    AddressStruct(InetAddress address) {
      _address = address;
      _reachableStatus = false;
      _tested = false;
    }
  }

  /**
   * Static and filled once. Each entry keeps its own reachability result, so an address is probed
   * at most once per JVM.
   */
  static ArrayList<AddressStruct> _addresses = new ArrayList<AddressStruct>();
  private static String hostName = lookUpHostName(); // default

  
  /**
   * Fills the list only while it is empty. If name resolution throws, nothing is added and the
   * next call tries again.
   */
  private synchronized void loadIpAddressesIfNeeded() throws UnknownHostException {
    if (_addresses.isEmpty()) {
      InetAddress[] localAddresses = InetAddress.getAllByName(hostName);
      for(int idx = 0; idx < localAddresses.length ;idx++){
        _addresses.add(new AddressStruct(localAddresses[idx]));
      }
    }
  }
  
  /**
   * Checks ports from initialPort up to but not including initialPort + range. For example, "7035"
   * with 1000 checks 7035 to 8034. Returns null when none is free or when range is 0 or less. A
   * non-numeric initialPort throws NumberFormatException.
   */
  public String getFreePort(String initialPort, int range) {
    Integer initialPortInt = Integer.parseInt(initialPort);
    Integer port = initialPortInt;
    while (port < initialPortInt + range) {
      logger.debug("check if port {} free", port);

      // The in-memory check runs first, then the bind tests. The reservation lookup runs last
      // because it reads a file and may start a process.
      if (!_usedPort.contains(port) && !isPortBusy(port.toString()) && !isPortReserved(port.toString())) {
        logger.debug("found free port {}", port);
        // Record the port so later calls skip it.
        _usedPort.add(port);
        return port.toString();
      }
      port++;
    }
    logger.warn("could NOT find free port, search range {}-{}", initialPort, (Integer)(initialPortInt + range));
    return null;
  }

  boolean isAlias(String alias) {
    try {
      loadIpAddressesIfNeeded();
    }
    catch (UnknownHostException e) {
      // An unresolvable local host means no name can match.
      return false;
    }

    for (int i=0; i < _addresses.size(); i++) {
      // Only the first dot-separated label is compared, ignoring case. For example, "host1"
      // matches "host1.corp.local".
      if ((alias.equalsIgnoreCase((_addresses.get(i)._address.getHostName().split("\\."))[0])) ||
          (alias.equalsIgnoreCase((_addresses.get(i)._address.getCanonicalHostName().split("\\."))[0]))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Return true if port is busy.
   * 
   * Use checkBinding method to try and lock port.
   * 
   * Test all local ip adresses.
   * 
   * @param port2check
   *          Port to check
   * @return true if port is in-use.
   */
  boolean isPortBusy(String port2check) {
    Integer port = Integer.parseInt(port2check);
    boolean port_used = false;
    logger.debug("checking if port (" + port2check + ") is in use.", false);

    try {
      // A null address binds the wildcard address.
      checkBinding(null, port, false); // check binding on the wildcard address
      loadIpAddressesIfNeeded();

      // In windows OS a specific address can be bound on top of INADDR_ANY,
      // therefore binding is checked for all local addresses as well.

      CheckBindingForAllLocalAdresses(_addresses, port);

      // always check local host, without SO_REUSEADDR
      checkBinding(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port, false);

    } catch (UnknownHostException e) {
      logger.debug("failed to resolve adresses fo host " + hostName);
      logger.debug("exception:" + e.getMessage());
      // Any failure counts as busy, so getFreePort moves on instead of returning a port it could
      // not fully check.
      port_used = true;
    } catch (BindException e) {
      logger.debug("faield to bind to port {}, probably is use", port);
      logger.debug("exception:" + e.getMessage());
      port_used = true;
    } catch (IOException e) {
      logger.debug(String.format(ERR_USAGE_CHECK, port, e.getMessage()));
      logger.debug("exception:" + e.getMessage());
      port_used = true;
    }
    logger.debug("port (" + port2check + ") is used: " + port_used);
    return port_used;
  }

  /**
   * Check if binding is OK to all reachable local adsreses.
   *
   * work around
   * 
   * If binding fails for 200 consecutive ports, the failure is no longer
   * reported and the check is skipped, since this most likely points to a
   * network configuration problem rather than ports in use.
   * 
   * @param addresses
   * @param port
   * @throws IOException
   */
  private void CheckBindingForAllLocalAdresses(List<AddressStruct> addresses, Integer port)
      throws IOException {
    try {
      for (AddressStruct hostAdressStruct : addresses) {
        InetAddress hostAdress = hostAdressStruct._address;
        // we test per IP only once
        if (hostAdressStruct._tested) {
          // we already tested the adress, if it is not reachable, don't bother
          // to retry
          if (!hostAdressStruct._reachableStatus) {
            // This address was found unreachable earlier, so it is skipped without another probe.
            continue;
          }
        }
        else {
          // The address is marked tested before probing. If isReachable throws, the IOException
          // reaches isPortBusy and the port counts as busy. Later calls skip that address because
          // its status stays false.
          hostAdressStruct._tested = true; // mark as tested
          // Can block for up to the timeout (4000 ms), once per address.
          if (!hostAdress.isReachable(timeout)) {
            continue;
          }
          else {
            hostAdressStruct._reachableStatus = true; // cache reachable status
          }
        }
        logger.debug("CheckBindingForAllLocalAdresses: Testing port " + port.toString() + " for adress " + hostAdress.getHostAddress());
        checkBinding(hostAdress, port, false);
      }
    } catch (BindException e) {

      // The counter grows only when this port is exactly one above the previous failing port. A
      // gap moves the previous port without resetting the counter.
      if (_workAroundPrevPort == (port-1)) {
        _workAroundCounter++;
      }

      _workAroundPrevPort = port;

      // Below 200 the bind failure is rethrown and the port counts as busy. From 200 on it is
      // swallowed, and the per-address check counts as passed.
      if (_workAroundCounter < 200) {
        // report regular error if not the unexpected case
        throw e;
      }

      // workaround 200 ports used until now -> it is very unlikely to have so
      // many in sequence, skip the check for the local addresses.

      logger.debug("Error - 200 consecutive ports (" + (port-200) + "-" + port + ") were used, this is unlikely, probably a network configuration problem (hostname ip is not resolved to be NIC ip, skip check");

    }
    // Reached after a success or a swallowed failure. Both cases restart the streak, so another
    // run of about 200 failures is needed before the next one is swallowed.
    _workAroundPrevPort = 0;
    _workAroundCounter = 0;


  }

  /**
   * Check binding to required port
   * 
   * @param host
   *          Host address to try and bind to
   * @param port
   *          Port to check
   * @param reuseAllowed
   *          whether SO_REUSEADDR is set
   * @throws IOException
   *          if the port cannot be bound
   */
  private void checkBinding(InetAddress host, Integer port, boolean reuseAllowed) throws IOException {
    // Binds and closes at once, so a successful bind only shows the port was free at that moment.
    // Backlog 0 means the implementation default.
    ServerSocket serverSocket = null;
    try {
      serverSocket = new ServerSocket();
      serverSocket.setReuseAddress(reuseAllowed);
      serverSocket.bind(new InetSocketAddress(host, port), 0);
    } finally {
      if (serverSocket != null) {
        try {
          // A close failure is only logged and does not make the port busy.
          serverSocket.close();
        } catch (IOException e) {
          logger.debug(String.format(ERR_SOCKET_CLOSE, e.getMessage()));
        }
      }
    }
  }
  
  private boolean isPortInBuffer(BufferedReader bufferedReader, String port) {
    boolean port_found = false;
    try {
      String line = bufferedReader.readLine();
      // Matches a line that does not start with '#' and has whitespace, then the exact port, then
      // "/tcp". For example, "svc  7035/tcp" matches 7035 but not 17035. An empty line never
      // matches, and a read error gives false.
      String regexp = "^[^#].*\\s+(" + port + ")/tcp.*";
      while (line != null) {
        if (line.matches(regexp)) {
          port_found = true;
          break;
        }
        line = bufferedReader.readLine();
      }
    } catch (Exception e) {
      logger.debug("Exception raised during buffer read: " + e.getMessage());
      port_found = false;
    }
    return port_found;
  }

  /**
   * Check if port is reserved by searching /etc/services file for port
   * 
   * @param port2check
   *          Port to check
   * @return true if reserved.
   */
  private boolean isPortReservedLocal(String port2check) {
    boolean port_reserved = false;

    logger.debug("checking if port (" + port2check + ") is reserved locally.");

    // On Windows no lookup is done and the port is reported as not reserved.
    if (!OsHelper.isWindows()) {
      FileReader services = null;

      try {
        // A missing file is treated as no reservation.
        services = new FileReader(ETC_SERVICES);
      } catch (FileNotFoundException e) {
        logger.debug("Exception raised during file reader creation: " + e.getMessage());
      }
      if (services != null) {
        BufferedReader bufferReader = new BufferedReader(services);
        port_reserved = isPortInBuffer(bufferReader, port2check);
      }
    }

    logger.debug("port (" + port2check + ") is reserved locally: " + port_reserved);

    return port_reserved;
  }

  /**
   * Check if port is reserved by ypcat command from network information
   * service
   * 
   * @param port2check
   *          Port to check
   * @return true if reserved.
   */
  private boolean isPortReservedNIS(String port2check) {
    boolean port_reserved = false;

    logger.debug("checking if port (" + port2check + ") is reserved using NIS.");

    if (!OsHelper.isWindows()) {
      Process proc = null;
      try {
        // If the command cannot be started the port counts as not reserved. The process exit code
        // is not examined.
        proc = Runtime.getRuntime().exec(NIS_SERVICES);
      } catch (IOException e) {
        logger.debug("Exception raised during process creation: " + e.getMessage());
      }
      if (proc != null) {
        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        port_reserved = isPortInBuffer(bufferReader, port2check);
      }
    }

    logger.debug("port (" + port2check + ") is reserved using NIS: " + port_reserved);

    return port_reserved;
  }

  /**
   * Return true if port is reserved
   * 
   * @param port2check
   *          Port to check
   * @return true if port is reserved.
   */
  public boolean isPortReserved(String port2check) {
    boolean port_reserved = false;

    logger.debug("checking if port (" + port2check + ") is reserved.");
    // NIS is queried only when the local file has no entry.
    port_reserved = isPortReservedLocal(port2check) || isPortReservedNIS(port2check);
    logger.debug("port (" + port2check + ") is reserved: " + port_reserved);

    return port_reserved;
  }

  /**
   * Runs during static initialization. The canonical local name is preferred, then COMPUTERNAME,
   * then HOSTNAME. The result may be null.
   */
  private static String lookUpHostName() {
    String hostname = null;
    try {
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
  
  // basic test
  public static void main(String[] arg) throws UnknownHostException {
    NetworkHelper nh = new NetworkHelper();

    System.out.println("free port (should return 7035) : " + nh.getFreePort("7035", 1000));
    // 7036 to 7038 are preloaded as used, so the search lands on 7039.
    System.out.println("free port (start from 7036, should return 7039) : " + nh.getFreePort("7036", 1000));
    System.out.println("free port (start from 7036 with range 2, should return null) : " + nh.getFreePort("7036", 2));
    

    System.out.println("InetAddress.getLocalHost().getCanonicalHostName():" + InetAddress.getLocalHost().getCanonicalHostName());
    System.out.println("InetAddress.getLocalHost():" + InetAddress.getLocalHost().toString());
    System.out.println("COMPUTERNAME:" + System.getenv("COMPUTERNAME"));
    System.out.println("HOSTNAME:" + System.getenv("HOSTNAME"));
  }

}
