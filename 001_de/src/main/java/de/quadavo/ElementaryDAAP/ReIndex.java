/*
 * Reads request headers, logs each with the password masked, and feeds the shared state in
 * ReIndexPolling. Credentials are stored per client address, then a copy of the headers is queued
 * for reindexing when id, tenant, address and port are all present. A "reset" header of "true", in
 * any case, then empties the queue.
 */
package de.quadavo.ElementaryDAAP;

import java.util.Map;
import java.util.logging.Level;

import org.apache.camel.Body;
import org.apache.camel.Headers;
import org.eclipse.jetty.server.Request;

public class ReIndex {
  
  public void reIndex(@Body byte[] body, @Headers Map<String, Object> headers) {
    String givenId = headers.get("id") == null ? null : headers.get("id").toString();
    ElementaryDAAP.LOGGER.log(Level.INFO, "Id: {0}", givenId);
    String tenantId = headers.get("tenantId") == null ? null : headers.get("tenantId").toString();
    ElementaryDAAP.LOGGER.log(Level.INFO, "TenantId: {0}", tenantId);
    String username = headers.get("username") == null ? null : headers.get("username").toString();
    ElementaryDAAP.LOGGER.log(Level.INFO, "Username: {0}", username);
    String password = headers.get("password") == null ? null : headers.get("password").toString();
    ElementaryDAAP.LOGGER.log(Level.INFO, "Password: *****");
    // The client address comes from the Jetty request object, not from a plain header.
    String remoteAddr = headers.get("CamelHttpServletRequest") == null ? null 
            : ((Request) headers.get("CamelHttpServletRequest")).getRemoteAddr();
    ElementaryDAAP.LOGGER.log(Level.INFO, "RemoteAddr: {0}", remoteAddr);
    String remotePort = headers.get("remotePort") == null ? null : headers.get("remotePort").toString();
    ElementaryDAAP.LOGGER.log(Level.INFO, "RemotePort: {0}", remotePort);
    String reset = headers.get("reset") == null ? null : headers.get("reset").toString();
    ElementaryDAAP.LOGGER.log(Level.INFO, "Reset: {0}", reset);
    
    //save credentials for the remote address
    if (remoteAddr != null && username != null && password != null) {
      // A later request from the same address replaces the stored credential.
      ReIndexPolling.credentials.put(remoteAddr, new Credential(username, password));
      ElementaryDAAP.LOGGER.log(Level.INFO, "Added to credentials: {0}", remoteAddr);
    }
    //save values from incoming headers for a reindex 
    IdMap headerMap = new IdMap<String, Object>(headers);
    //check if reindex values are filled and add it to queue
    if (givenId != null && tenantId != null && remoteAddr != null && remotePort != null && !ReIndexPolling.queue.contains(headerMap)) {
      // Adding remoteAddr after the check does not affect matching, since equality uses only "id".
      headerMap.put("remoteAddr", remoteAddr);
      ReIndexPolling.queue.add(headerMap);
      ElementaryDAAP.LOGGER.log(Level.INFO, "Added to queue: {0}", ReIndexPolling.queue.size());
    }
    //reset if necessary
    if (reset != null && "true".equals(reset.toLowerCase())) {
      ReIndexPolling.queue.clear();
      ElementaryDAAP.LOGGER.log(Level.INFO, "Reset queue: {0}", ReIndexPolling.queue.size());
    }
  }
  
}
