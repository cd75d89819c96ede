/*
 * Sets up the plain HTTP REST endpoints of the service: a Jetty server on port 55555 of all
 * interfaces with CORS enabled. Each route hands a request to a method of an enhancement,
 * conversion, detection, extraction or reIndex bean. Header filtering uses a HeaderFilter bound in
 * the context's JNDI registry under the name the REST configuration refers to.
 */
package de.quadavo.ElementaryDAAP;

import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.JndiRegistry;

public class SystemRoutes extends RouteBuilder {
    
    /**
     * Appended as the query of every consumer URI, so all routes share the same option.
     */
    String timeout = "?timeout=0";
    
    public SystemRoutes() {
    }
    
    /**
     * The filter has to be bound before the routes start, because the endpoint property looks it
     * up by this name (the leading # marks a registry reference); the no-argument constructor
     * binds nothing.
     */
    public SystemRoutes(CamelContext context) {
        super(context);
        JndiRegistry registry = context.getRegistry(JndiRegistry.class);
        registry.bind("java:global/ElementaryDAAP/HeaderFilter", new HeaderFilter());
    }
    
    @Override
    public void configure() {
        
        // Header sizes are in bytes, so request and response headers may reach 51200 bytes, that
        // is 50 KB.
        restConfiguration()
                .component("jetty")
                .host("0.0.0.0")
                .port(55555)
                .enableCORS(true)
                .endpointProperty("headerFilterStrategy", "#java:global/ElementaryDAAP/HeaderFilter")
                .componentProperty("headerCacheSize", "102400")
                .componentProperty("responseHeaderSize", "51200")
                .componentProperty("requestHeaderSize", "51200");
        
        // Each route gets its own bean instance; cacheConversion and the simpleConversion routes
        // share the simpleConversion method.
        from("rest://put:/enhancement" + timeout)
                .routeId("enhancement")
                .bean(new Enhancement(), "enhancement");
        
        from("rest://put:/thumbnailConversion" + timeout)
                .routeId("thumbnailConversion")
                .bean(new Conversion(), "thumbnailConversion");
        
        from("rest://put:/cacheConversion" + timeout)
                .routeId("cacheConversion")
                .bean(new Conversion(), "simpleConversion");

        // simpleConversion routes answer with CORS headers
        from("rest://options:/simpleConversion" + timeout)
                .routeId("simpleConversionOptions")
                .process(exchange -> exchange.getIn().setHeaders(createHeaders(exchange)));
        // The OPTIONS route above answers browser preflight requests with the CORS headers alone;
        // the PUT and POST routes add them before the conversion runs.
        from("rest://put:/simpleConversion" + timeout)
                .routeId("simpleConversionPut")
                .process(exchange -> exchange.getIn().setHeaders(createHeaders(exchange)))
                .bean(new Conversion(), "simpleConversion");
        from("rest://post:/simpleConversion" + timeout)
                .routeId("simpleConversionPost")
                .process(exchange -> exchange.getIn().setHeaders(createHeaders(exchange)))
                .bean(new Conversion(), "simpleConversion");

        from("rest://put:/pdfConversion" + timeout)
                .routeId("pdfConversion")
                .bean(new Conversion(), "pdfConversion");
        
        from("rest://put:/conversion" + timeout)
                .routeId("conversion")
                .bean(new Conversion(), "conversion");

        from("rest://put:/detection" + timeout)
                .routeId("detection")
                .bean(new Detection(), "detection");
        
        from("rest://put:/barcodeExtraction" + timeout)
                .routeId("barcodeExtraction")
                .bean(new Extraction(), "barcodeExtraction");
        
        from("rest://put:/extraction" + timeout)
                .routeId("extraction")
                .bean(new Extraction(), "extraction");
        
        from("rest://put:/reIndex" + timeout)
                .routeId("reIndex")
                .bean(new ReIndex(), "reIndex");
        
    }

    /**
     * Writes into the incoming message's own header map, overwriting same-named entries, and
     * returns that map. The allowed methods match the three simpleConversion routes, and a max age
     * of 3600 lets a browser cache the preflight answer for one hour.
     */
    private Map<String, Object> createHeaders(Exchange exchange) {
        Map<String, Object> headers = exchange.getIn().getHeaders();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Access-Control-Allow-Headers", "*");
        headers.put("Access-Control-Allow-Methods", "PUT, POST, OPTIONS");
        headers.put("Access-Control-Max-Age", "3600");
        return headers;
    }

}
