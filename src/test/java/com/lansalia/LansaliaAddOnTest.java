/*
 * Exercises a UNO protocol handler add-on with no running office suite. A single dynamic proxy
 * plays frame, controller, model and text. The add-on is built through its static component
 * factory, and dispatch URLs are filled in by hand. One test runs an ImportDocument dispatch end
 * to end and checks the two files that appear in the directory named by LANSALIA_OUTBOX. The
 * others check which URLs the handler claims and which names it reports as a service.
 */
package com.lansalia;

import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.text.XText;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.URL;
import com.sun.star.util.XModifiable;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.*;

public class LansaliaAddOnTest {

    // LibreOffice's frame, controller and saved, unmodified text document, all in one double
    private static XFrame frame( String documentURL, String bodyText ) {
        return (XFrame)Proxy.newProxyInstance( LansaliaAddOnTest.class.getClassLoader(),
            new Class<?>[] { XFrame.class, XController.class, XTextDocument.class, XText.class, XModifiable.class },
            ( proxy, method, args ) -> {
                switch ( method.getName() ) {
                    // Returning the proxy itself means the chain frame, controller, model, text
                    // ends on one object, which also answers getURL and getString.
                    case "getController": case "getModel": case "getText": return proxy;
                    case "getURL": return documentURL;
                    case "getString": return bodyText;
                    case "isModified": return false;
                    // Any other call fails loudly, so the test breaks if the add-on starts using a
                    // method this double does not model.
                    default: throw new UnsupportedOperationException( method.getName() );
                }
            } );
    }

    // created the way LibreOffice's Java loader does: factory, context, then the frame as argument
    private static LansaliaAddOn addOn( XFrame xFrame ) throws Exception {
        return (LansaliaAddOn)LansaliaAddOn.__getComponentFactory( LansaliaAddOn.class.getName() )
            .createInstanceWithArgumentsAndContext( new Object[] { xFrame }, null );
    }

    private static URL url( String protocol, String path ) {
        URL aURL = new URL();
        // The fields are set directly rather than parsed, so all three must agree, for example
        // "com.lansalia.experiumaddon:" plus "ImportDocument" for Complete.
        aURL.Complete = protocol + path;
        aURL.Protocol = protocol;
        aURL.Path = path;
        return aURL;
    }

    @Test
    public void importDocumentHandsFileAndTextToLansalia() throws Exception {
        // LANSALIA_OUTBOX must be set, because new File(null) throws a NullPointerException.
        File outbox = new File( System.getenv( "LANSALIA_OUTBOX" ) );
        outbox.mkdirs();
        File document = File.createTempFile( "saved document", ".odt" );
        // The 0xff byte cannot pass unchanged through UTF-8 decoding, so the byte-for-byte check
        // fails on any copy made as text.
        byte[] content = { 'P', 'K', 3, 4, 0, (byte)0xff };
        Files.write( document.toPath(), content );
        URL aURL = url( "com.lansalia.experiumaddon:", "ImportDocument" );

        XDispatchProvider provider = UnoRuntime.queryInterface( XDispatchProvider.class,
            addOn( frame( document.toURI().toString(), "Body text \u00e4\u20ac" ) ) );
        provider.queryDispatch( aURL, "_self", 0 ).dispatch( aURL, new com.sun.star.beans.PropertyValue[0] );

        // Both outputs take the temp file's name, the text copy with ".txt" appended.
        assertArrayEquals( content, Files.readAllBytes( new File( outbox, document.getName() ).toPath() ) );
        assertEquals( "Body text \u00e4\u20ac", new String( Files.readAllBytes(
            new File( outbox, document.getName() + ".txt" ).toPath() ), StandardCharsets.UTF_8 ) );
    }

    @Test
    public void onlyImportDocumentOnItsProtocolIsClaimed() throws Exception {
        // Built with a null frame, since these checks look only at which URLs are claimed.
        LansaliaAddOn handler = addOn( null );
        URL importDocument = url( "com.lansalia.experiumaddon:", "ImportDocument" );
        URL otherCommand = url( "com.lansalia.experiumaddon:", "ExportDocument" );
        URL otherProtocol = url( ".uno:", "ImportDocument" );

        // For its own command the handler returns itself as the dispatch.
        assertSame( handler, handler.queryDispatch( importDocument, "", 0 ) );
        assertNull( handler.queryDispatch( otherCommand, "", 0 ) );
        assertNull( handler.queryDispatch( otherProtocol, "", 0 ) );

        XDispatch[] dispatches = handler.queryDispatches( new DispatchDescriptor[] {
            new DispatchDescriptor( otherProtocol, "", 0 ),
            new DispatchDescriptor( importDocument, "", 0 ),
            new DispatchDescriptor( otherCommand, "", 0 ) } );
        // The answers keep the order of the descriptors, with null in each place whose URL was not
        // claimed.
        assertArrayEquals( new XDispatch[] { null, handler, null }, dispatches );
    }

    @Test
    public void registersAsProtocolHandlerUnderItsOwnName() throws Exception {
        // An unknown implementation name yields no factory.
        assertNull( LansaliaAddOn.__getComponentFactory( "com.lansalia.Other" ) );
        XServiceInfo info = UnoRuntime.queryInterface( XServiceInfo.class, addOn( null ) );
        assertEquals( "com.lansalia.LansaliaAddOn", info.getImplementationName() );
        assertTrue( info.supportsService( "com.sun.star.frame.ProtocolHandler" ) );
        // The add-on answers XDispatchProvider, yet names only the ProtocolHandler service.
        assertFalse( info.supportsService( "com.sun.star.frame.DispatchProvider" ) );
    }
}
