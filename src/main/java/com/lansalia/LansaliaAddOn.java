/*
 * Handles one office command, "ImportDocument" under the "com.lansalia.experiumaddon:" protocol,
 * by reading the current text document's saved file from disk and passing its path, raw bytes and
 * body text to the native method declared in NativeCall. The office gets the component through
 * __getComponentFactory, hands it the frame through initialize, asks queryDispatch whether it
 * serves a URL, then calls dispatch, which runs OnImportDocument. That method turns the document
 * URL into a local file, asks for confirmation when there are unsaved changes, and calls
 * proceedFile, which loads the "JNIHelper" library before the native call. Dialog texts come from
 * a resource bundle picked by the office UI locale read from configuration.
 */
package com.lansalia;

import com.sun.star.beans.PropertyValue;
import com.sun.star.container.XNameAccess;
import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStatusListener;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.lang.XSingleComponentFactory;
import com.sun.star.lib.uno.helper.Factory;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.registry.XRegistryKey;
import com.sun.star.text.XText;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.uno.XInterface;
import com.sun.star.util.XModifiable;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * UNO protocol handler for "com.lansalia.experiumaddon:" URLs; it serves as both dispatch provider
 * and dispatcher, so queryDispatch and dispatch must accept the same URLs.
 */
public final class LansaliaAddOn extends WeakBase
   implements com.sun.star.frame.XDispatchProvider,
              com.sun.star.frame.XDispatch,
              com.sun.star.lang.XServiceInfo,
              com.sun.star.lang.XInitialization
{
    private final XComponentContext m_xContext;
    /**
     * Set only by initialize; every document access below goes through this frame, so initialize
     * must run before dispatch can do any work.
     */
    private XFrame m_xFrame;
    /**
     * The fully qualified class name, "com.lansalia.LansaliaAddOn"; both the factory lookup and
     * the registry entry are keyed on it.
     */
    private static final String m_implementationName = LansaliaAddOn.class.getName();
    private static final String[] m_serviceNames = {
        "com.sun.star.frame.ProtocolHandler" };

    public LansaliaAddOn( XComponentContext context )
    {
        m_xContext = context;
    };
    
    /**
     * Returns a factory only for an exact match on this class's implementation name; any other
     * name gives null.
     */
    public static XSingleComponentFactory __getComponentFactory( String sImplementationName ) {
        XSingleComponentFactory xFactory = null;
        
        if ( sImplementationName.equals( m_implementationName ) )
            xFactory = Factory.createComponentFactory(LansaliaAddOn.class, m_serviceNames);
        return xFactory;
    }

    /**
     * Records the implementation name together with its single ProtocolHandler service under the
     * given key and passes on the helper's result.
     */
    public static boolean __writeRegistryServiceInfo(XRegistryKey xRegistryKey) {
        return Factory.writeRegistryServiceInfo(m_implementationName,
                                                m_serviceNames,
                                                xRegistryKey);
    }

    // com.sun.star.frame.XDispatchProvider:
    public XDispatch queryDispatch(com.sun.star.util.URL aURL, String sTargetFrameName, int iSearchFlags) {
        // Protocol and path must both match exactly and case-sensitively:
        // "com.lansalia.experiumaddon:ImportDocument" returns this object, anything else returns
        // null, meaning not handled here; frame name and search flags are ignored.
        if ( aURL.Protocol.compareTo("com.lansalia.experiumaddon:") == 0 )
        {
            if ( aURL.Path.compareTo("ImportDocument") == 0 )
                return this;
        }
        return null;
    }

     // com.sun.star.frame.XDispatchProvider:
    public XDispatch[] queryDispatches(DispatchDescriptor[] seqDescripts) {
        int nCount = seqDescripts.length;
        // The result keeps the length and order of the descriptors, and entries for URLs that
        // queryDispatch rejects stay null.
        XDispatch[] seqDispatcher = new XDispatch[seqDescripts.length];
        for( int i = 0; i < nCount; ++i ) {
            seqDispatcher[i] = queryDispatch(seqDescripts[i].FeatureURL,
                                            seqDescripts[i].FrameName,
                                            seqDescripts[i].SearchFlags);
        }
        return seqDispatcher;
    }

    public void dispatch(com.sun.star.util.URL aURL, com.sun.star.beans.PropertyValue[] aArguments) {
        // Repeats the test from queryDispatch so both accept the same URLs; a URL that does not
        // match is ignored without any message, and aArguments is never read.
        if ( aURL.Protocol.compareTo("com.lansalia.experiumaddon:") == 0 )
        {
            if ( aURL.Path.compareTo("ImportDocument") == 0 )
            {
                OnImportDocument();
                return;
            }
        }
    }

    /**
     * No status is reported, so listeners are neither stored nor notified.
     */
    public void addStatusListener(XStatusListener xControl, com.sun.star.util.URL aURL) {}

    public void removeStatusListener(XStatusListener xControl, com.sun.star.util.URL aURL) {}

    // com.sun.star.lang.XServiceInfo:
    public String getImplementationName() {
         return m_implementationName;
    }

    /**
     * Exact, case-sensitive comparison against the one-entry service list.
     */
    public boolean supportsService(String sService) {
        int len = m_serviceNames.length;

        for( int i=0; i < len; i++) {
            if (sService.equals(m_serviceNames[i]))
                return true;
        }
        return false;
    }

    public String[] getSupportedServiceNames() {
        return m_serviceNames;
    }

    
    public void initialize(Object[] object) throws com.sun.star.uno.Exception
    {
        // Only the first argument is used, queried as XFrame; an empty array leaves the frame as
        // it was.
        if ( object.length > 0 )
        {
            m_xFrame = UnoRuntime.queryInterface(XFrame.class,object[0]);
        }
    }
    

    //retrieve Locale object for current UI locale from configuration
    private Locale getUILocale(XComponentContext xContext) 
            throws com.sun.star.uno.Exception 
    {
        //retrieve uiLocale from configurationAccess
        XMultiComponentFactory xMCF = xContext.getServiceManager();
        XMultiServiceFactory xConfigurationProvider = 
                UnoRuntime.queryInterface(
                XMultiServiceFactory.class,
                xMCF.createInstanceWithContext(
                "com.sun.star.configuration.ConfigurationProvider",
                xContext));
        String sConfigurationService =
                "com.sun.star.configuration.ConfigurationUpdateAccess";
        PropertyValue configurationRoot = new PropertyValue();
        configurationRoot.Name = "nodepath";
        // The L10N node of the setup configuration, whose "ooLocale" entry holds the UI locale as
        // a tag.
        configurationRoot.Value = "org.openoffice.Setup/L10N";
        Object[] conargs = new Object[1];
        conargs[0] = configurationRoot;
        XInterface xConfigurationAccess =
                (XInterface)xConfigurationProvider.createInstanceWithArguments(
                sConfigurationService, conargs);
        XNameAccess xNameAccess = UnoRuntime.queryInterface(
                XNameAccess.class, xConfigurationAccess);
        String localeString = (String) xNameAccess.getByName("ooLocale");
        Locale UILocale = null;
        // Splits at the first hyphen: "de-DE" gives language "de" and country "DE", while "en"
        // gives a language-only Locale; with more parts, as in "sr-Latn-RS", all text after the
        // first hyphen becomes the country.
        if ( localeString.contains("-") )
        {
            int index = localeString.indexOf("-");
            UILocale = new Locale(localeString.substring(0,index), localeString.substring(index + 1));
        } else {
            UILocale = new Locale(localeString);
        }
        return UILocale;
    }
    
    private ResourceBundle getResources()
    {
        try {
            // Base name of the bundle; ResourceBundle falls back from the UI locale to less
            // specific bundles and then the default.
            return ResourceBundle.getBundle(
                    "com/lansalia/resources/lansalia", getUILocale(m_xContext));
        } catch (Exception exception) {
            // Any failure, whether reading the configuration or finding the bundle, is shown as a
            // dialog and leads to a null bundle.
            JOptionPane.showConfirmDialog (null, exception, "getResources", JOptionPane.DEFAULT_OPTION);
            return null;
        }
    }
    
    public String getStringFromResources(String _Key)
    {
        String aString = "";
        ResourceBundle resResource = getResources();
        // With no bundle every lookup yields an empty string, so dialogs still appear but with
        // blank text; a key missing from a found bundle makes getString throw
        // MissingResourceException.
        if( resResource != null ) aString = resResource.getString(_Key);
        return aString;
    }
    
    //function returns path and filename of current document
    private String getCurrentDocumentPath()
    {
        XModel xModel = UnoRuntime.queryInterface(XModel.class, m_xFrame.getController().getModel());
        // The model URL of the document in the frame; OnImportDocument treats a null or empty
        // value as a document that was never saved.
        return xModel.getURL();
    }
    
    //function to check, if the current document was modified
    private boolean isModified()
    {
        try {
            XModifiable xModifiable = UnoRuntime.queryInterface(
                    XModifiable.class, m_xFrame.getController().getModel());
            // Any exception here, including a null query result, counts as not modified, so no
            // confirmation is asked.
            return xModifiable.isModified();
        } catch (Exception e) {
            return false;
        }
    }
    
    /*
     * retrieves location of file in currently opened text document 
     * trys to open the file and calls native code to proceed it
     */
    private void OnImportDocument() {
        String LocalPath = getCurrentDocumentPath();
        
        String sDocumentText;
        // For a model that is not a text document the query yields null and the command ends
        // without a message.
        XTextDocument xTextDocument = UnoRuntime.queryInterface(
            XTextDocument.class, m_xFrame.getController().getModel());
        
        if( xTextDocument == null ) {
            return;
        }
        XText xTextContent = xTextDocument.getText();
        // The body text is read from the open document, so it includes unsaved edits, while the
        // bytes read later come from the last saved file.
        sDocumentText = xTextContent.getString();
        if( LocalPath == null || LocalPath.equals("") ) {
            JOptionPane.showConfirmDialog (null, getStringFromResources("Document_not_saved_yet_or_inaccessible"), getStringFromResources("Error"), JOptionPane.DEFAULT_OPTION);
            return;
        }
        try {
            String sDocPath = LocalPath;
            
            if ( sDocPath.indexOf(" ") != -1) { // no spaces allowed
                sDocPath = sDocPath.replaceAll(" ", "%20");
            }
            final java.net.URL url = new java.net.URL(sDocPath);
            
            File file = null;
            try {
                // Only a file URL can become a File; for another scheme the conversion throws, the
                // path is shown, file stays null and the not-saved message follows.
                file = new File(url.toURI());
            } catch (Exception ex) {
                JOptionPane.showConfirmDialog (null, sDocPath, "textDocument", JOptionPane.DEFAULT_OPTION);
            }
            
            // isFile also fails when the saved file was removed or is a directory.
            if( file != null && file.isFile() ) {
                boolean bOk = true;
                if( isModified() ) {
                    bOk = askAboutUnsavedDocument();
                }
                if( bOk ) {
                    try {
                        // The boolean from proceedFile is not used; its failures are already
                        // reported inside it.
                        proceedFile(file, sDocumentText);
                    } catch ( Exception e ) {
                        JOptionPane.showConfirmDialog (null, e, getStringFromResources("Error"), JOptionPane.DEFAULT_OPTION);
                    }
                }
                return;
            } else {
                JOptionPane.showConfirmDialog (null, getStringFromResources("Document_not_saved_yet_or_inaccessible"), getStringFromResources("Error"), JOptionPane.DEFAULT_OPTION);
            }
        } catch ( Exception e ) {
            // Reached when the path cannot be parsed as a URL.
            JOptionPane.showConfirmDialog (null, e, getStringFromResources("Error"), JOptionPane.DEFAULT_OPTION);
        }
        
    }
    
    //asks whether to continue although the document has unsaved changes
    private boolean askAboutUnsavedDocument()
    {
        // Only an explicit Yes lets the import continue.
        boolean bRet = true;
        // No or closing the dialog (CLOSED_OPTION) cancels.
        if( JOptionPane.showConfirmDialog (null, getStringFromResources("File_was_modified"), getStringFromResources("Confirmation"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION ) {
            bRet = false;
        } 
        return bRet;
    }
    
    //read file from disc and call native code to proceed it
    private boolean proceedFile( File _aFile, String sDocumentText ) {
        try {
		// The buffer is sized from the file length, and readFully fills exactly that many bytes or
		// throws if the stream ends early.
		byte[] bytes = new byte[(int)_aFile.length()];
		try (DataInputStream in = new DataInputStream( new FileInputStream( _aFile ) )) {
		    in.readFully(bytes);
		}
                try {
                    // Loaded on each import; for the same class loader the JVM loads the library
                    // once and later calls return without reloading it.
                    System.loadLibrary("JNIHelper");
                } catch(SecurityException e) {
                    JOptionPane.showConfirmDialog (null, getStringFromResources("DLL_Security_Error"), getStringFromResources("Error"), JOptionPane.DEFAULT_OPTION);
                    return false;
                } catch(UnsatisfiedLinkError e) {
                    JOptionPane.showConfirmDialog (null, getStringFromResources("DLL_Not_Found"), getStringFromResources("Error"), JOptionPane.DEFAULT_OPTION);
                    return false;
                } catch(NullPointerException e) {
                    return false;
                }
                
                // Sends the platform path, the saved bytes and the current body text; the native
                // result is passed back to OnImportDocument.
                return NativeCall.SendToLansalia(_aFile.getPath(), bytes, sDocumentText);
            } catch( Exception e ) {
            // Any read failure or exception from the native call is reported under the IO_error
            // message.
            JOptionPane.showConfirmDialog (null, getStringFromResources("IO_error"), getStringFromResources("Error"), JOptionPane.DEFAULT_OPTION);
            return false;
        }
    }
    
}
