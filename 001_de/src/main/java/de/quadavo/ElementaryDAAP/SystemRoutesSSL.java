/*
 * Sets up the same bean routes over HTTPS on port 55554, with Jetty's SSL connector reading its
 * key from a Java key store file. Route ids carry an -ssl suffix and the filter is bound under its
 * own name, so this builder and the plain HTTP one can share one Camel context, which rejects
 * duplicate route ids. CORS is not enabled here, and no OPTIONS or POST routes are defined.
 */
package de.quadavo.ElementaryDAAP;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.jetty.JettyHttpComponent;
import org.apache.camel.impl.JndiRegistry;

public class SystemRoutesSSL extends RouteBuilder {
    
    String timeout = "?timeout=0";
    
    public SystemRoutesSSL() {
    }
    
    /**
     * Binds a separate HeaderFilter under the name the HTTPS configuration refers to; the
     * no-argument constructor binds nothing.
     */
    public SystemRoutesSSL(CamelContext context) {
        super(context);
        JndiRegistry registry = context.getRegistry(JndiRegistry.class);
        registry.bind("java:global/ElementaryDAAP/HeaderFilterSSL", new HeaderFilter());
    }
    
    @Override
    public void configure() {
        
        // Only the response header size is raised, to 24576 bytes (24 KB); the request header size
        // keeps the component default.
        restConfiguration()
                .component("jetty")
                .host("0.0.0.0")
                .port(55554)
                .scheme("https")
                .endpointProperty("headerFilterStrategy", "#java:global/ElementaryDAAP/HeaderFilterSSL")
                .componentProperty("responseHeaderSize", "24576");
        
        // The properties go to the context's jetty component, and the key store path is resolved
        // against the working directory of the process.
        JettyHttpComponent jettyComponent = getContext().getComponent("jetty", JettyHttpComponent.class);
        Map<String, Object> sslSocketConnectorProperties = new HashMap<>();
        sslSocketConnectorProperties.put("keyStorePath", "./daap.jks");
        sslSocketConnectorProperties.put("keyStorePassword", "<KEYSTORE_PASSWORD>");
        jettyComponent.setSslSocketConnectorProperties(sslSocketConnectorProperties);
        
        from("rest://put:/enhancement" + timeout)
                .routeId("enhancement-ssl")
                .bean(new Enhancement(), "enhancement");
        
        from("rest://put:/thumbnailConversion" + timeout)
                .routeId("thumbnailConversion-ssl")
                .bean(new Conversion(), "thumbnailConversion");
        
        from("rest://put:/cacheConversion" + timeout)
                .routeId("cacheConversion-ssl")
                .bean(new Conversion(), "simpleConversion");
        
        // simpleConversion is reached here only by PUT, without the CORS headers added on the HTTP
        // port.
        from("rest://put:/simpleConversion" + timeout)
                .routeId("simpleConversion-ssl")
                .bean(new Conversion(), "simpleConversion");
        
        from("rest://put:/pdfConversion" + timeout)
                .routeId("pdfConversion-ssl")
                .bean(new Conversion(), "pdfConversion");
        
        from("rest://put:/conversion" + timeout)
                .routeId("conversion-ssl")
                .bean(new Conversion(), "conversion");

        from("rest://put:/detection" + timeout)
                .routeId("detection-ssl")
                .bean(new Detection(), "detection");
        
        from("rest://put:/barcodeExtraction" + timeout)
                .routeId("barcodeExtraction-ssl")
                .bean(new Extraction(), "barcodeExtraction");
        
        from("rest://put:/extraction" + timeout)
                .routeId("extraction-ssl")
                .bean(new Extraction(), "extraction");
        
        from("rest://put:/reIndex" + timeout)
                .routeId("reIndex-ssl")
                .bean(new ReIndex(), "reIndex");
        
    }
    
}
