/*
 * Installs a license string taken from the request and reports the license details that follow.
 * updateLicense receives the LICENSE_FILE_1 path and the string, and any Throwable it raises is
 * only logged. checkLicense(false) runs next, between the update and the reads of the license
 * type, licensee and expiry through LUtil.get. Those values become attributes of a server element
 * under a ServerInfo root, which is sent with code OK whether or not the update succeeded.
 */
package se.obmevo.corbit.www.requesthandler;

import com.bravea.util.StringUtil;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.core.CorbitServerThread;
import se.obmevo.corbit.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;
import se.obmevo.license.LLicenseUtil;

/**
 * Updates the license in Corbit instance.
 */
public class APIUpdateLicense extends AFTRequest {
    @Override
    public void executeImpl() throws IOException, TransformerException {
        String strLicense = this.getParameter("license", "");
        Document doc = StringUtil.getEmptyDocument("ServerInfo");
        Element elRoot = doc.getDocumentElement();
        Element elServer = null;

        this.log(Level.FINER, "Updates license with <b>", strLicense, "</b>");

        // Catching Throwable keeps even Errors from propagating; the client can only tell from the
        // returned attributes whether the new license took effect.
        try {
            LLicenseUtil.updateLicense(CorbitServerUtil.LICENSE_FILE_1,
                    strLicense, "", "LICENSE_SECRET_PLACEHOLDER");
        } catch (Throwable e) {
            this.log(Level.WARNING, "License could not be updated", e);
        }

        // Re-check license
        CorbitServerThread.checkLicense(false);

        elServer = doc.createElement("server");
        // Absent values fall back to "1" for license-type and to empty strings for the other two
        // attributes; each present value is cast to String, so a non-String value would throw
        // ClassCastException.
        elServer
                .setAttribute(
                        "license-type",
                        LUtil.get("App.license.type") == null ? "1"
                                : (String) LUtil.get("App.license.type"));
        elServer
                .setAttribute(
                        "license-holder",
                        LUtil.get("App.license.licensee") == null ? ""
                                : (String) LUtil
                                        .get("App.license.licensee"));
        elServer
                .setAttribute(
                        "license-demoEndTime",
                        LUtil.get("App.license.expireDate") == null ? ""
                                : (String) LUtil
                                        .get("App.license.expireDate"));

        if (elServer != null) {
            elRoot.appendChild(elServer);
        }

        this.getRequester().responseAppXML(FileTrainResponseCode.OK.getCode(),
                elRoot);
    }
}
