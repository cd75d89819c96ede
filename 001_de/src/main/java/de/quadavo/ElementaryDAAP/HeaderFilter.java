package de.quadavo.ElementaryDAAP;

import com.mongodb.BasicDBList;
import com.mongodb.util.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.http.common.HttpHeaderFilterStrategy;

public class HeaderFilter extends HttpHeaderFilterStrategy {

  private List<String> defaultHeaderFilterAllow = new ArrayList(
          Arrays.asList("CamelFileName", "CamelFileNameOnly")
  );
  private List<String> defaultHeaderFilterDeny = new ArrayList();
  
  @Override
  public boolean applyFilterToCamelHeaders(String headerName, Object headerValue, Exchange exchange) {
    BasicDBList headerFilterAllow = (exchange.getIn().getHeader("HeaderFilterAllow") == null ? null : 
              (BasicDBList) JSON.parse(exchange.getIn().getHeader("HeaderFilterAllow").toString()));
    BasicDBList headerFilterDeny = (exchange.getIn().getHeader("HeaderFilterDeny") == null ? null : 
              (BasicDBList) JSON.parse(exchange.getIn().getHeader("HeaderFilterDeny").toString()));
    if (headerFilterAllow != null && headerFilterAllow.contains(headerName)) 
      return false; //do not filter, because it is allowed
    else if (headerFilterDeny != null && headerFilterDeny.contains(headerName))
      return true; //do not allow, because it is denied
    else if (defaultHeaderFilterAllow != null && defaultHeaderFilterAllow.contains(headerName))
      return false; //do not filter, because it is allowed
    else if (defaultHeaderFilterDeny != null && defaultHeaderFilterDeny.contains(headerName))
      return true; //do not allow, because it is denied
    else
      return super.applyFilterToCamelHeaders(headerName, headerValue, exchange); //do general filtering
  }

  @Override
  public boolean applyFilterToExternalHeaders(String headerName, Object headerValue, Exchange exchange) {
    BasicDBList headerFilterAllow = (exchange.getIn().getHeader("HeaderFilterAllow") == null ? null : 
              (BasicDBList) JSON.parse(exchange.getIn().getHeader("HeaderFilterAllow").toString()));
    BasicDBList headerFilterDeny = (exchange.getIn().getHeader("HeaderFilterDeny") == null ? null : 
              (BasicDBList) JSON.parse(exchange.getIn().getHeader("HeaderFilterDeny").toString()));
    if (headerFilterAllow != null && headerFilterAllow.contains(headerName)) 
      return false; //do not filter, because it is allowed
    else if (headerFilterDeny != null && headerFilterDeny.contains(headerName))
      return true; //do not allow, because it is denied
    else if (defaultHeaderFilterAllow != null && defaultHeaderFilterAllow.contains(headerName))
      return false; //do not filter, because it is allowed
    else if (defaultHeaderFilterDeny != null && defaultHeaderFilterDeny.contains(headerName))
      return true; //do not allow, because it is denied
    else
      return super.applyFilterToExternalHeaders(headerName, headerValue, exchange); //do general filtering
  }
  
}
