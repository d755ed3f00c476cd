/*
 * Handles an upload request. Request parameters with the prefix data-parameter-, data-tag- or
 * data-xml- become attributes or child elements of one "corbit-upload" XML document. Each uploaded
 * file is moved into the file folder, and that XML is written into the data folder, either once
 * per file or once for the request. Both folders come from parameters, default to "upload" under
 * the servlet root and are created when missing. The response is then a redirect or forward to a
 * path on this server when one is given, otherwise the string "1".
 */
package se.obmevo.corbit.www.requesthandler;

import com.bravea.util.FileUtil;
import com.bravea.util.LogUtil;
import com.bravea.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.corbit.www.CorbitServlet;

public class UnofficialAPIUpload extends AFTRequest {
    @SuppressWarnings("unchecked")
    @Override
    public void executeImpl() throws IOException, TransformerException {
        this.log(Level.FINER, "Uploads files and/or data to Corbit");

        Document doc = StringUtil.getEmptyDocument("corbit-upload");
        String strUploadFolderFile = this.getParameter("uploadFolderFile",
                new File(CorbitServlet.getRootFolder(), "upload").getPath());
        String strUploadFolderData = this.getParameter("uploadFolderData",
                new File(CorbitServlet.getRootFolder(), "upload").getPath());
        File fileUploadFolderFile = new File(strUploadFolderFile);
        File fileUploadFolderData = new File(strUploadFolderData);
        File fileUpload = null;
        File fileDest = null;
        String strFirstFileStem = null;
        String strFileName = null;
        // Per-file data needs this flag and at least one uploaded file; with the flag set but no
        // files, the single data file further down is written instead.
        boolean fUploadOneDataFilePerFile = "true".equals(this.getParameter(
                "uploadDataPerFile", "false"));
        boolean fDataNameAsFile = "true".equals(this.getParameter(
                "uploadDataNameAsFile", "false"));
        boolean fHasData = false;
        boolean fHasFile = false;

        /*
         * Collect parameters with potential data. Parameters can be one of:
         * data-parameter-XXX: As attribute XXX, string value data-tag-XXX: As
         * tag XXX, string value data-xml-XXX: As tag XXX, XML content
         */
        for (String strKey : this.getParameterKeys()) {
            if (strKey.startsWith("data-parameter-")) {
                doc.getDocumentElement().setAttribute(
                        strKey.substring("data-parameter-".length()),
                        this.getParameter(strKey, ""));
                fHasData = true;
            }

            if (strKey.startsWith("data-tag-")) {
                // The part of the key after the prefix becomes the element name, so the key
                // "data-tag-title" with the value "A" appends <title>A</title> to the root.
                Element el = doc.createElement(strKey.substring("data-tag-"
                        .length()));
                el.appendChild(doc.createTextNode(this.getParameter(strKey, "")));
                doc.getDocumentElement().appendChild(el);

                el = null;
                fHasData = true;
            }

            if (strKey.startsWith("data-xml-")) {
                Element el = doc.createElement(strKey.substring("data-xml-"
                        .length()));
                // The value is parsed as a separate XML document, and its root is adopted into doc
                // because a DOM node owned by another document cannot be appended directly.
                Element elSub = StringUtil.getXMLDocument(
                        this.getParameter(strKey, "")).getDocumentElement();
                el.appendChild(doc.adoptNode(elSub));
                doc.getDocumentElement().appendChild(el);

                el = null;
                elSub = null;
                fHasData = true;
            }
        }

        // The folders are created only after all parameters have been read, so both exist before
        // any move or write below.
        fileUploadFolderFile.mkdirs();
        fileUploadFolderData.mkdirs();

        this.log(Level.FINER,
                LogUtil.wrapCollapsible("File count: "
                        + this.getRequester().getUploadedFiles().size(), StringUtil.mapToHTMLTable(this
                        .getRequester().getUploadedFiles())));

        for (Iterator<File> iterator = this.getRequester().getUploadedFiles()
                .values().iterator(); iterator.hasNext();) {
            fileUpload = iterator.next();
            fHasFile = true;
            // Only the first file's stem is kept; it names the single data file when
            // uploadDataNameAsFile is set.
            if (strFirstFileStem == null) {
                strFirstFileStem = StringUtil.fileStem(fileUpload.getName());
            }
            fileDest = new File(fileUploadFolderFile, fileUpload.getName());

            FileUtil.move(fileUpload, fileDest);
            this.log(Level.FINER, "Saved " + fileDest.getPath() + " ("
                    + fileDest.length() + " bytes)");

            // Every file gets its own copy of the same XML, named after the file's stem, so
            // "scan1.pdf" gives "scan1.xml".
            if (fHasData && fUploadOneDataFilePerFile) {
                strFileName = StringUtil.fileStem(fileUpload.getName()) + ".xml";
                fileDest = new File(fileUploadFolderData, strFileName);

                FileUtil
                        .writeFileBytes(fileDest, StringUtil
                                .formatXML(doc).getBytes(), false);
                this.log(Level.FINER, "Wrote data XML " + fileDest.getPath()
                        + " (" + fileDest.length() + " bytes)");
            }
        }

        // There are three cases: data without the per-file flag writes one file, data with the
        // flag but no uploaded files also writes one file, and no data writes nothing.
        if (fHasData && (!fUploadOneDataFilePerFile || !fHasFile)) {
            // Avoid creating file if there is no data
            strFileName = (fDataNameAsFile && fHasFile ? strFirstFileStem
                    : UUID.randomUUID())
                    + ".xml";
            fileDest = new File(fileUploadFolderData, strFileName);

            FileUtil.writeFileBytes(fileDest, StringUtil.formatXML(doc)
                    .getBytes(), false);
            this.log(Level.FINER, "Wrote data XML " + fileDest.getPath() + " ("
                    + fileDest.length() + " bytes)");
        }

        try {
            // A redirect takes precedence over a forward, and a target that fails isPathOnServer
            // is skipped, so the check falls through to the next option.
            if (isPathOnServer(this.getParameter("responseRedirect", ""))) {
                this.getRequester().responseRedirect(
                        this.getParameter("responseRedirect", ""));
            } else if (isPathOnServer(this.getParameter("responseForward", ""))) {
                this.getRequester().responseForward(
                        this.getParameter("responseForward", ""));
            } else {
                this.getRequester().responseString("1", null);
            }
        } catch (ServletException e) {
            this.log(Level.SEVERE, "Could not send response", e);
        }

        doc = null;
        strUploadFolderFile = null;
        strUploadFolderData = null;
        fileUploadFolderFile = null;
        fileUploadFolderData = null;
        fileUpload = null;
        fileDest = null;
        strFirstFileStem = null;
        strFileName = null;
    }

    /**
     * A redirect or forward target stays on this server: a non-empty path
     * without scheme or host.
     */
    private static boolean isPathOnServer(String strTarget) {
        try {
            return !strTarget.isEmpty() && !strTarget.startsWith("//")
                    && new URI(strTarget).getScheme() == null;
        } catch (URISyntaxException e) {
            // Text that does not parse as a URI counts as off-server, so the request gets the
            // plain "1" response.
            return false;
        }
    }
}
