/*
 * Unpacks a zipped SMS package from a content Uri into the app cache, flashes the firmware plugin
 * that its LDF names for the scanner's model, then loads its configuration file after the scanner
 * reconnects. executeSmsPackage extracts into ZebraSMS/temp, copies that into ZebraSMS/work and
 * deletes the source document; updateFirmwareSMS then parses the LDF in work and sends the update
 * command. The later steps depend on call order: launchNewFirmware schedules startNewFirmware,
 * which arms the configuration wait, and onScannerConnected then runs the load and clears the
 * ZebraSMS cache tree on success. The single instance keeps the context, command packet, package
 * path and flags between these calls.
 */
package com.zebra.barcode.sdk.sms;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import com.zebra.barcode.sdk.sms.entities.LdfPlugin;
import com.zebra.scannercontrol.CommandPacket;
import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.DebugConfig;
import com.zebra.scannercontrol.FirmwareUpdateEvent;
import com.zebra.scannercontrol.SDKHandler;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class SmsPackageUpdateManager {

    /**
     * These paths are relative to the app cache directory: packages are unzipped into temp, copied
     * into work, and the LDF, plugins and config_files are read from work.
     */
    public static final String ZEBRA_SMS_DIRECTORY = "ZebraSMS";
    public static final String TEMP_DIRECTORY = "ZebraSMS/temp";
    public static final String WORK_DIRECTORY = "ZebraSMS/work";
    public static final String CONFIG_FILES_DIRECTORY = "config_files";
    /**
     * Mode passed to openFileDescriptor when opening the package Uri.
     */
    public static final String READ_WRITE_PERMISSION = "rw";
    private static final String TAG = "SmsPackageUpdateManager";

    /**
     * Created on the first getInstance call; its fields carry state from executeSmsPackage to the
     * later firmware and reconnect callbacks.
     */
    private static SmsPackageUpdateManager instance = null;
    private CommandPacket mCommandPacket;
    private Context mContext;

    /**
     * Set to the temp directory after an extraction or a reused one; within this class only the
     * getter reads it.
     */
    private String extractedToPath;
    public String getExtractedToPath() {
        return extractedToPath;
    }
    public void setExtractedToPath(String extractedToPath) {
        this.extractedToPath = extractedToPath;
    }

    private boolean isWaitingForFirmwareUpdateCompletion = false;
    /**
     * Armed by startNewFirmware and, together with firmwareExecutionFromSMS, lets
     * onScannerConnected run the configuration load once.
     */
    private boolean isWaitingForConfigUpdate = false;
    /**
     * Tells launchNewFirmware whether the flash that just finished was started from an SMS
     * package.
     */
    private boolean firmwareExecutionFromSMS = false;
    /**
     * Package Uri string from the last executeSmsPackage; isNewSmsPackageAvailable looks for the
     * .smspkg text in it.
     */
    private String mSmsPackagePath;

    private SmsPackageUpdateManager(){}

    public static SmsPackageUpdateManager getInstance(){
        if(instance == null){
            instance = new SmsPackageUpdateManager();
            return instance;
        }
        return instance;
    }

    /**
     * Returns FAILURE when the cache folders can't be made or extraction fails; otherwise it
     * returns whatever updateFirmwareSMS returns.
     */
    public DCSSDKDefs.DCSSDK_RESULT executeSmsPackage(Context context,
                                                      CommandPacket commandPacket) {

        String smsPackageUri = commandPacket.getSmsPackagePath();
        // These values outlive this call: startNewFirmware, configurationUpdate and
        // isNewSmsPackageAvailable read them later.
        mContext = context;
        mCommandPacket = commandPacket;
        mSmsPackagePath = smsPackageUri;
        String unzipLocation = context.getCacheDir().getAbsolutePath() + File.separator + TEMP_DIRECTORY;
        // The || short-circuits, so extractSmsPackage runs only when isAlreadyExtracted returns
        // false.
        if(createDirectoryStructure(context)) {
            //Check if already unzipped
            if (isAlreadyExtracted(unzipLocation) ||
                   extractSmsPackage(context, Uri.parse(smsPackageUri))) {
                DCSSDKDefs.DCSSDK_RESULT fwUpdateResult = updateFirmwareSMS(context, commandPacket);
                return fwUpdateResult;
            }
        }

        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
    }

    /**
     * Sends DCSSDK_UPDATE_FIRMWARE with the plugin path in the arg-string; when no LDF plugin
     * lists the scanner's model, no command is sent and FAILURE is returned.
     */
    public DCSSDKDefs.DCSSDK_RESULT updateFirmwareSMS(Context context,
                                                      CommandPacket commandPacket) {
        DCSSDKDefs.DCSSDK_RESULT fwUpdateResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        // Set before the model check; a failed check or flash clears it, and otherwise it stays set
        // until onScannerConnected clears it.
        firmwareExecutionFromSMS = true;
        if(isValidFirmwareFile(context,commandPacket)) {
            String pluginFilePath = getFirmwarePluginFilePath(context,commandPacket);
            SDKHandler sdkHandler = commandPacket.getSdkHandler();
            // For scanner ID 3 this gives
            // <inArgs><scannerID>3</scannerID><cmdArgs><arg-string>path</arg-string></cmdArgs></inArgs>,
            // with the full plugin path as the text.
            String in_xml = "<inArgs><scannerID>" + commandPacket.getScannerInfo().getScannerID() + "</scannerID><cmdArgs><arg-string>" + pluginFilePath + "</arg-string></cmdArgs></inArgs>";
            StringBuilder outXML = new StringBuilder();
            fwUpdateResult = sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_UPDATE_FIRMWARE, in_xml, outXML, commandPacket.getScannerInfo().getScannerID());
        }
        firmwareExecutionFromSMS = fwUpdateResult == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        return fwUpdateResult;
    }

    /**
     * The model must be one of the list's comma-separated names, so model "A1" doesn't match a
     * list "A10,B2". Returns on the first matching plugin.
     */
    private boolean isValidFirmwareFile(Context context,
                                        CommandPacket commandPacket) {
        String scannerModel = commandPacket.getScannerInfo().getScannerModel();
        // The LDF is parsed afresh on each call; a parse failure gives an empty list and so false.
        ArrayList<LdfPlugin> ldfPluginArrayList = getSupportedModelListFromLdf(context);
        for (LdfPlugin ldfPlugin : ldfPluginArrayList) {
            // The regex also drops spaces around each comma, so "A1 , B2" splits into "A1" and
            // "B2".
            if(Arrays.asList(ldfPlugin.getModelList().split("\\s*,\\s*")).contains(scannerModel)){
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike isValidFirmwareFile this doesn't stop at the first match, so the last plugin that
     * lists the model wins. A path fw\a.dat in the LDF becomes <cache>/ZebraSMS/work/fw/a.dat. The
     * result is "" when no plugin matches.
     */
    private String getFirmwarePluginFilePath(Context context,
                                             CommandPacket commandPacket) {
        String directoryLoc = context.getCacheDir().getAbsolutePath() + File.separator + WORK_DIRECTORY;
        String finalPath = "";
        String scannerModel = commandPacket.getScannerInfo().getScannerModel();
        ArrayList<LdfPlugin> ldfPluginArrayList = getSupportedModelListFromLdf(context);
        for (LdfPlugin ldfPlugin : ldfPluginArrayList) {
            if(Arrays.asList(ldfPlugin.getModelList().split("\\s*,\\s*")).contains(scannerModel)){
                String pluginPath = ldfPlugin.getPluginPath().replace("\\","/");
                finalPath = directoryLoc + File.separator + pluginPath;
            }
        }
        return finalPath;
    }

    /**
     * Any configuration, parse or I/O error is printed and an empty list is returned, so callers
     * see no supported model. With no LDF the path is "", and parsing new File("") fails with an
     * IOException.
     */
    private ArrayList<LdfPlugin> getSupportedModelListFromLdf(Context context) {

        String ldfFilePath = getLdfFilePath(context);
        ArrayList<LdfPlugin> ldfPluginArrayList = new ArrayList<LdfPlugin>();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser saxParser=null;
        try {
            // guard against xxe
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParser = factory.newSAXParser();
            LdfFileHandler handler = new LdfFileHandler();
            saxParser.parse(new File(ldfFilePath), handler);
            ldfPluginArrayList = handler.getLdfPluginArrayList();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        return ldfPluginArrayList;
    }

    /**
     * Looks only at the top level of work and matches the extension case-insensitively; with
     * several .ldf files the last one in listFiles order is used, and that order is not fixed.
     * Returns "" when there is none.
     */
    private String getLdfFilePath(Context context) {
        String ldfFilePath = "";
        File directory = new File(context.getCacheDir().getAbsolutePath() + File.separator + WORK_DIRECTORY);

        for (File f : directory.listFiles()) {
            if (f.getAbsolutePath().toLowerCase().endsWith(".ldf")) {
                ldfFilePath = f.getAbsolutePath();
            }
        }
        return ldfFilePath;
    }

    /**
     * Acts only while the flag is still set from a successful updateFirmwareSMS; the delayed call
     * runs on the main thread.
     */
    public void launchNewFirmware(FirmwareUpdateEvent firmwareUpdateEvent) {
        if(firmwareExecutionFromSMS) {
            //   Start the new firmware after a 1 second delay
            new Handler(Looper.getMainLooper()).postDelayed(() -> startNewFirmware(firmwareUpdateEvent), 1000);
        }
    }

    /**
     * Uses the SDKHandler from the packet saved by executeSmsPackage, so that call must come
     * first. Both wait flags are set whatever the command returns, so the next onScannerConnected
     * loads the configuration if firmwareExecutionFromSMS is still set.
     */
    public DCSSDKDefs.DCSSDK_RESULT startNewFirmware(FirmwareUpdateEvent firmwareUpdateEvent) {
        int scannerId = firmwareUpdateEvent.getScannerInfo().getScannerID();
        String in_xml = "<inArgs><scannerID>" + scannerId + "</scannerID></inArgs>";
        StringBuilder outXML = new StringBuilder();
        DCSSDKDefs.DCSSDK_RESULT startNewFirmwareResult = mCommandPacket.getSdkHandler().dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_START_NEW_FIRMWARE, in_xml, outXML,scannerId);
        isWaitingForFirmwareUpdateCompletion = true;
        isWaitingForConfigUpdate = true;
        return startNewFirmwareResult;
    }

    /**
     * The result of configurationUpdate is not used here.
     */
    public void onScannerConnected() {
        if(firmwareExecutionFromSMS && isWaitingForConfigUpdate) {
            // Cleared before loading so that later reconnects and packages don't load the
            // configuration again.
            firmwareExecutionFromSMS = false;
            isWaitingForConfigUpdate = false;
            configurationUpdate();
        }
    }

    /**
     * Sends DCSSDK_LOAD_CONFIGURATION with the .scncfg path from work/config_files, or with an
     * empty arg-string when none is found. Only a successful load deletes the whole ZebraSMS cache
     * tree; a failed one leaves the extracted files in place.
     */
    private DCSSDKDefs.DCSSDK_RESULT configurationUpdate() {
        String configFilePath = getConfigFilePath(mContext);
        SDKHandler sdkHandler = mCommandPacket.getSdkHandler();
        String in_xml = "<inArgs><scannerID>" + mCommandPacket.getScannerInfo().getScannerID() + "</scannerID><cmdArgs><arg-string>" + configFilePath + "</arg-string></cmdArgs></inArgs>";
        StringBuilder outXML = new StringBuilder();
        DCSSDKDefs.DCSSDK_RESULT configUpdateResult = sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_LOAD_CONFIGURATION, in_xml, outXML, mCommandPacket.getScannerInfo().getScannerID());
        if(configUpdateResult == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS)
        {
            deleteDirectory(new File(mContext.getCacheDir().getAbsolutePath() + File.separator + ZEBRA_SMS_DIRECTORY));
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        }
        return configUpdateResult;
    }


    /**
     * True only when extractPath has an .ldf at its top level and the saved package path has no
     * .smspkg text; extractedToPath is then set to it. An .ldf together with a .smspkg path wipes
     * the ZebraSMS tree and returns false, so the package is unpacked again. The first .ldf found
     * decides the result.
     */
    public boolean isAlreadyExtracted(String extractPath) {
        File cacheDirectory = new File(extractPath);
        if (cacheDirectory.exists()) {
            for (File file : cacheDirectory.listFiles()) {
                if (file.getPath().toLowerCase().endsWith(".ldf")) {
                    if(isNewSmsPackageAvailable() ){
                        return false;
                    }else{
                        setExtractedToPath(extractPath);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Side effect: a path containing .smspkg deletes the whole ZebraSMS cache tree before
     * returning true. A null or any other path returns false and deletes nothing. Uses mContext,
     * so executeSmsPackage must have set it.
     */
    public boolean isNewSmsPackageAvailable() {
         if (mSmsPackagePath != null) {
             if(mSmsPackagePath.contains(".smspkg")){
                 deleteDirectory(new File(mContext.getCacheDir().getAbsolutePath() + File.separator + ZEBRA_SMS_DIRECTORY));
                 return true;
             }
         }
        return false;
    }

    private String getConfigFilePath(Context context) {
        String configFilePath = "";
        File file = new File(context.getCacheDir().getAbsolutePath() + File.separator + WORK_DIRECTORY + File.separator + CONFIG_FILES_DIRECTORY);
        // length() is 0 for a path that doesn't exist, so a missing config_files folder returns
        // "". Otherwise the last .scncfg in listFiles order is used.
        if (file.length() > 0) {
            for (File f : file.listFiles()) {
                if (f.getAbsolutePath().toLowerCase().endsWith(".scncfg"))
                    configFilePath = f.getAbsolutePath();
            }
        }
        return configFilePath;
    }

    /**
     * Streams the zip from the Uri's file descriptor into temp in 1 KB chunks, creating parent
     * folders as needed. Returns true only when every entry was written and the copy from temp
     * into work had no failed file. Deleting the source document is tried after that, and its
     * result doesn't change the return value.
     */
    private boolean extractSmsPackage(Context context,
                                   Uri smsPackageUri) {
        boolean extractSuccessfully = false;
        InputStream inputStream = null;
        BufferedInputStream buffInputStream;
        ZipInputStream zipSmsPackageInputStream = null;
        String unzipLocation = context.getCacheDir().getAbsolutePath() + File.separator + TEMP_DIRECTORY;
        try (ParcelFileDescriptor parcelFileDescriptor = context.getApplicationContext()
                .getContentResolver().openFileDescriptor(smsPackageUri, READ_WRITE_PERMISSION)) {
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            inputStream = new FileInputStream(fileDescriptor);
            buffInputStream = new BufferedInputStream(inputStream);
            zipSmsPackageInputStream = new ZipInputStream(buffInputStream);
            ZipEntry zipSmsPackageEntry;
            byte[] buffer = new byte[1024];
            while ((zipSmsPackageEntry = zipSmsPackageInputStream.getNextEntry()) != null) {
                String filename = zipSmsPackageEntry.getName();
                File extractedDir = new File(unzipLocation);

                File unZippedFile = new File(unzipLocation + File.separator + filename);
                // Canonicalising resolves ".." parts, so an entry named ../x maps outside temp,
                // and the thrown IOException ends the whole extraction with false.
                String canonicalDestinationPath = unZippedFile.getCanonicalPath();
                // sms package path traversal attack guard
                if (!canonicalDestinationPath.startsWith(extractedDir.getCanonicalPath())) {
                    throw new IOException("Entry is outside of the target directory");
                }
                if (zipSmsPackageEntry.isDirectory()) {
                    //Create the "filename" directory under the "ZebraSMS/temp" folder
                    unZippedFile.mkdirs();
                } else {
                    // Create the necessary parent folders first!
                    String parent = unZippedFile.getParent();
                    new File(parent).mkdirs();
                    if (!unZippedFile.createNewFile()) {
                        extractSuccessfully = false;
                    }
                    // Got the file name locate the file and write the file to the location provided.
                    try (FileOutputStream unZippedFileOutputStream = new FileOutputStream(unZippedFile)) {
                        int count;
                        // read returns -1 at the end of the current entry, so each file gets only
                        // its own bytes; an existing file is truncated and overwritten.
                        while ((count = zipSmsPackageInputStream.read(buffer)) > 0) {
                            unZippedFileOutputStream.write(buffer, 0, count);
                        }
                    }
                }
                zipSmsPackageInputStream.closeEntry();
            }
            // Reached only when no entry threw; an IOException or SecurityException skips these
            // lines and leaves the flag false.
            extractSuccessfully = true;
            setExtractedToPath(unzipLocation);
        } catch (IOException | SecurityException exception) {
            exception.printStackTrace();
        } finally {
            // Runs on success and on failure. Only a whole extraction is copied into work, and only
            // a whole copy deletes the source document, so a failed run can be retried from the same Uri.
            closeSafely(inputStream);
            closeSafely(zipSmsPackageInputStream);
            if (extractSuccessfully) {
                File from = new File(context.getCacheDir().getAbsolutePath() + File.separator + TEMP_DIRECTORY);
                File to = new File(context.getCacheDir().getAbsolutePath() + File.separator + WORK_DIRECTORY);
                extractSuccessfully = copyToDirectory(from,to);
            }
            if (extractSuccessfully) {
                deleteFile(context, smsPackageUri);
            }
        }
        return extractSuccessfully;
    }

    /**
     * A recursive copy that overwrites existing files. mkdir creates only one level, which is
     * enough because each parent is made before its children. Errors are caught per call, so one
     * failed file doesn't stop its siblings; false when any file failed.
     */
    private boolean copyToDirectory(File srcDir, File dstDir) {
        boolean copied = true;
        try {
            if (srcDir.isDirectory()) {
                if (!dstDir.exists()) {
                    dstDir.mkdir();
                }
                String[] children = srcDir.list();
                for (int i = 0; i < srcDir.listFiles().length; i++) {
                    copied &= copyToDirectory(new File(srcDir, children[i]), new File(dstDir, children[i]));
                }
            } else {
                // File is not a Directory. Now we can copy the file
                try (InputStream in = new FileInputStream(srcDir);
                     OutputStream out = new FileOutputStream(dstDir)) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            copied = false;
        }
        return copied;
    }

    /**
     * Deletes the document behind the Uri through DocumentFile; the boolean returned by delete is
     * not passed back to the caller.
     */
    public void deleteFile(Context context,
                           Uri targetUri) {
        DocumentFile smsPackageFile = DocumentFile.fromSingleUri(context, targetUri);
        smsPackageFile.delete();
    }

    /**
     * Depth-first: children are removed before their folder, because File.delete only removes a
     * folder once it is empty. A missing path does nothing, and a failed delete is logged while
     * the walk goes on.
     */
    public static void deleteDirectory(File file) {
        if (!file.exists())
            return;
        if (file.isDirectory()) {
            for (File f : file.listFiles())
                deleteDirectory(f);
        }
        if (!file.delete())
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Error while deleting " + file.getPath());
    }
    /**
     * False for null or when close throws; the IOException is printed rather than rethrown, so a
     * call in a finally block doesn't stop the calls after it.
     */
    public boolean closeSafely(Closeable closeable){
        if(closeable == null){
            return false;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Order matters: mkdir makes only one level, so ZebraSMS must exist before temp and work are
     * made, and && stops at the first failure.
     */
    private boolean createDirectoryStructure(Context context) {
        if(createDirectory(context, ZEBRA_SMS_DIRECTORY) &&
            createDirectory(context, TEMP_DIRECTORY) &&
            createDirectory(context, WORK_DIRECTORY)){
            return true;
        }
        return false;
    }

    /**
     * An existing path counts as success even when it is a file rather than a folder.
     */
    private boolean createDirectory(Context context, String filePath){
        String fileDirectory = context.getCacheDir().getAbsolutePath() + File.separator + filePath;
        File directory = new File(fileDirectory);
        if(!directory.exists()){
            return directory.mkdir();
        }
        return true;
    }



}
