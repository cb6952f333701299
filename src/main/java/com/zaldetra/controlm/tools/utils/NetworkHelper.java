package com.zaldetra.controlm.tools.utils;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class NetworkHelper.
 */
public class NetworkHelper {

  /** The Constant logger. */
  private final static Logger logger = LoggerFactory.getLogger(NetworkHelper.class.getName());

  /** The Constant ERR_USAGE_CHECK. */
  final private static String ERR_USAGE_CHECK = "Exception raised during port (%d) usage check: %s";

  /** The Constant ERR_SOCKET_CLOSE. */
  final private static String ERR_SOCKET_CLOSE = "Exception raised during socket close: %s";

  /** The Constant ETC_SERVICES. */
  final private static String ETC_SERVICES = "/etc/services";

  /** The Constant NIS_SERVICES. */
  final private static String NIS_SERVICES = "ypcat services";

  /**
   * Timeout in milliseconds for the reachability check of a local address.
   */
  private Integer timeout = 4000;

  /** Ports already handed out by getFreePort. */
  private static ArrayList<Integer> _usedPort = new ArrayList<Integer>();

  private int _workAroundCounter = 0;
  private int _workAroundPrevPort = 0;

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
  private static ArrayList<AddressStruct> _addresses = new ArrayList<AddressStruct>();
  private static String hostName = lookUpHostName();

  private synchronized void loadIpAddressesIfNeeded() throws UnknownHostException {

    if (_addresses.isEmpty()) {
      InetAddress addresses[] = InetAddress.getAllByName(hostName);
      for (InetAddress address : addresses) {
        _addresses.add(new AddressStruct(address));
      }
    }
  }

  /**
   * Gets the free port.
   * 
   * @param from_port
   *          the from_port
   * @param range
   *          the range
   * @return the free port
   */
  public String getFreePort(String from_port, int range) {
    int start = Integer.parseInt(from_port);
        
    Integer port;
    // The upper bound is exclusive, so from_port "5000" with range 3 checks 5000, 5001 and 5002. A
    // range of zero or less checks nothing and returns null.
    for (port = start; port.intValue() < (start + range); port++) {
      logger.info("check if port " + port + " free");
      // The checks run cheapest first: the in-memory list, then socket binds, then the services
      // file and ypcat. Short-circuiting skips the later ones once a port is ruled out.
      if (!_usedPort.contains(port) && !isPortBusy(port.toString()) && !isPortReserved(port.toString())) {
        logger.info("found free port " + port);
        // The list is static and never cleared, so a port handed out once is never returned again
        // in this JVM.
        _usedPort.add(port);
        return port.toString();

      }
    }
    logger.info("could NOT find free port, search range " + from_port + " " + (start+range));
    return null;
  }

  boolean isAlias(String hostName) {
    try {
      loadIpAddressesIfNeeded();
    } catch (UnknownHostException e) {
      return false;
    }
    for (AddressStruct hostAdress : _addresses) {
      // Only the first dot-separated label is compared, ignoring case, so "Build01" matches
      // "build01.corp".
      if (hostName.equalsIgnoreCase(hostAdress._address.getHostName().split("\\.")[0]) || hostName.equalsIgnoreCase(hostAdress._address.getCanonicalHostName().split("\\.")[0])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if is port busy.
   * 
   * @param port2check
   *          the port2check
   * @return true, if is port busy
   */
  private boolean isPortBusy(String port2check) {
    Integer port = Integer.parseInt(port2check);
    boolean port_used = false;
    logger.info("checking if port ({}) is in use.", port2check);
    try {
      // The port is busy if a bind fails on the wildcard address, any reachable host address or
      // loopback. SO_REUSEADDR is off for every attempt.
      checkBinding(null, port, false);
      loadIpAddressesIfNeeded();
      CheckBindingForAllLocalAdresses(_addresses, port);
      checkBinding(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), port, false);
    } catch (UnknownHostException e) {
      logger.error("failed to resolve address fo host {}",hostName);
      // If the host name cannot be resolved, every port counts as busy. The address list stays
      // empty and resolution is retried on the next call.
      port_used = true;
    } catch (BindException e) {
      port_used = true;
    } catch (IOException e) {
      logger.error(String.format(ERR_USAGE_CHECK, port, e.getMessage()));
      port_used = true;
    }

    logger.info("port ({}) is used: {}", port2check, port_used);
    return port_used;
  }

  private void CheckBindingForAllLocalAdresses(List<AddressStruct> addresses, Integer port) throws IOException {
    try {
      for (AddressStruct hostAdressStruct : addresses) {
        // only bind on addresses that are reachable; reachability is tested once per address
        InetAddress hostAdress = hostAdressStruct._address;
        // The address list is static, so each address is probed once per JVM. An unreachable
        // address is skipped from then on, and the first probe may block up to timeout ms.
        if (hostAdressStruct._tested) {
          if( ! hostAdressStruct._reachableStatus){
            continue;
          }
        } else {            
          hostAdressStruct._tested = true;
          if (hostAdress.isReachable(timeout.intValue())) {
            hostAdressStruct._reachableStatus = true;
          } else {
            continue;
          }
        }

        logger.info("CheckBindingForAllLocalAdresses: Testing port {} for address {}", port, hostAdress.getHostAddress());
        checkBinding(hostAdress, port, false);
      }
    } catch (BindException e) {
      
      // workaround for cases where hostAddress is reported as reachable but fails on bind
      if (_workAroundPrevPort == port-1){
        // The counter grows only when the failing port directly follows the previous failing port.
        // For example, failures on 5000 then 5001 leave it at 1.
        _workAroundCounter++;
      }
      _workAroundPrevPort = port;
      // Below 200 consecutive failures the BindException is rethrown and the port counts as busy.
      // At 200 it is swallowed and the address checks are treated as passed.
      if (_workAroundCounter < 200){
        throw e;
      }
      
      logger.error("Error - 200 consecutive ports ({}-{})) were used, this is unlikely, probably a network configuration problem (hostname ip is not resolved to be NIC ip, skip check",port-200,port);
    }
    // Both counters reset whenever a check ends without rethrowing, so a single success breaks the
    // run.
    _workAroundPrevPort = 0;
    _workAroundCounter = 0;
    
  }

/**
   * Tries to bind a server socket to the given host and port; throws if the port is in use.
   * 
   * @param host the address to bind to, or null for the wildcard address
   * @param port the port to bind
   * @param reuseAllowed whether SO_REUSEADDR is set
   * @throws IOException if binding fails
   */
  private void checkBinding(InetAddress host, Integer port, boolean reuseAllowed) throws IOException {
    ServerSocket socket = null;
    try {
      socket = new ServerSocket();
      socket.setReuseAddress( reuseAllowed );
      socket.bind(new InetSocketAddress(host, port), 0);
    } finally {
      // The probe socket is closed even when bind throws, so the check never keeps the port it
      // tested.
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
          logger.error(String.format(ERR_SOCKET_CLOSE, e.getMessage()));
        }
      }
    }

  }

  /**
   * Checks if is port in buffer.
   * 
   * @param fd_bufferd_reader
   *          the fd_bufferd_reader
   * @param port_to_find
   *          the port_to_find
   * @return true, if is port in buffer
   */
  private boolean isPortInBuffer(BufferedReader fd_bufferd_reader, String port_to_find) {
    String line;
    boolean port_found = false;
    try {

      line = fd_bufferd_reader.readLine();
      // The line must not start with '#', and the port must follow whitespace and precede "/tcp".
      // "ftp 21/tcp" matches port 21, but "x 121/tcp" and udp-only entries do not.
      String regex = "^[^#].*\\s+(" + port_to_find + ")/tcp.*";
      while (line != null) {
        if (line.matches(regex)) {
                    
          port_found = true;
          break;
        }
        line = fd_bufferd_reader.readLine();
      }

    } catch (Exception e) {
      logger.error("Exception raised during buffer read: {}", e.getMessage());
      // A read failure counts as not reserved.
      port_found = false;
    }
    return port_found;
  }

  /**
   * Checks if is port reserved local.
   * 
   * @param port2check
   *          the port2check
   * @return true, if is port reserved local
   */
  private boolean isPortReservedLocal(String port2check) {

    boolean port_reserved = false;

    logger.info("checking if port ({}) is reserved locally.", port2check);
    if (!OsHelper.isWindows()) {
      FileReader fd_services = null;
      try {
        fd_services = new FileReader(ETC_SERVICES);
      } catch (FileNotFoundException e) {
        logger.error("Exception raised during file reader creation: {}", e.getMessage());
      }
      // On Windows, or when /etc/services cannot be opened, the port is reported as not reserved.
      if (fd_services != null) {
        try (BufferedReader fd_bufferd_reader = new BufferedReader(fd_services)) {
          port_reserved = isPortInBuffer(fd_bufferd_reader, port2check);
        } catch (IOException ie) {
          logger.error("Cannot read stream: {}", ie.getMessage());
        }
      }
    }
    logger.info("port ({}) is reserved locally: {}", port2check, port_reserved);
    return port_reserved;
  }

  /**
   * Checks if is port reserved nis.
   * 
   * @param port2check
   *          the port2check
   * @return true, if is port reserved nis
   */
  private boolean isPortReservedNIS(String port2check) {

    boolean port_reserved = false;
    Process proc = null;
    logger.info("checking if port ({}) is reserved using NIS.", port2check);
    if (!OsHelper.isWindows()) {
      try {
        proc = Runtime.getRuntime().exec(NIS_SERVICES);
      } catch (IOException e) {
        logger.error("Exception raised during process creation: " + e.getMessage());
      }
      // If ypcat cannot be started, the port counts as not reserved by NIS.
      if (proc != null) {
        try (BufferedReader fd_bufferd_reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
          port_reserved = isPortInBuffer(fd_bufferd_reader, port2check);
        } catch (IOException e) {
          logger.error("Cannot read output: {}", e.getMessage());
        }

      }
    }
    logger.info("port ({}) is reserved using NIS: {}", port2check, port_reserved);
    return port_reserved;
  }

  /**
   * Checks if is port reserved.
   * 
   * @param port2check
   *          the port2check
   * @return true, if is port reserved
   */
  public boolean isPortReserved(String port2check) {

    boolean port_reserved = false;
    logger.info("checking if port ({}) is reserved.", port2check);
    // NIS is only queried when /etc/services does not list the port.
    port_reserved = isPortReservedLocal(port2check) || isPortReservedNIS(port2check);
    logger.info("port ({}) is reserved: {}", port2check, port_reserved);
    return port_reserved;
  }


  private static String lookUpHostName() {

    String hostname = null;
    try {
      // Lookup order is the canonical local host name, then COMPUTERNAME, then HOSTNAME. The
      // result may be null.
      hostname = InetAddress.getLocalHost().getCanonicalHostName();
    } catch (UnknownHostException e) {
      hostname = System.getenv("COMPUTERNAME");
      if (hostname == null) {
        hostname = System.getenv("HOSTNAME");
      }
    }
    if (hostname == null)
      logger.error("can't get current hostname");
    else
      logger.info("set HOSTNAME to {}", hostname);
    return hostname;
  }

  /**
   * Gets the local host name.
   * 
   * @return the hostname
   */
  public static String getHostname()  {
    return hostName;
    
  }

  public static void main(String[] args) throws UnknownHostException {
    logger.info("InetAddress.getLocalHost().getCanonicalHostName(): {}", InetAddress.getLocalHost().getCanonicalHostName());
    logger.info("InetAddress.getLocalHost(): {}", InetAddress.getLocalHost());

    logger.info("COMPUTERNAME: {}", System.getenv("COMPUTERNAME"));
    logger.info("HOSTNAME: {}", System.getenv("HOSTNAME"));
  }

}
