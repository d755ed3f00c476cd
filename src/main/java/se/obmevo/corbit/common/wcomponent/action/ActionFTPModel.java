package se.obmevo.corbit.common.wcomponent.action;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.IFTPConnectionTestDataSource;
import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.core.ftp.FTPSConnectionStrategy;
import se.obmevo.core.ftp.FTPTransferType;
import se.obmevo.core.ftp.SFTPAuthType;

/**
 * Action FTP model keeps info about the FTP server connection and the
 * behavior of the process step.
 *
 */
public class ActionFTPModel extends AWorkflowActionModel implements IFTPConnectionTestDataSource {
    private static final long serialVersionUID = 1L;

    /**
     * These strings are the model property keys the values are stored under;
     * checkModelPropertiesImpl moves values from older key names to them.
     */
    public static final String P_CONNECTION_TYPE = "connectionType";
    public static final String P_ENCODING = "encoding";
    public static final String P_FTPS_CONNECTION_STRATEGY = "connectionStrategy";
    public static final String P_IGNORE_FILE_SIZE_CHECK = "ignoreFileSizeCheck";
    public static final String P_IGNORE_SURROUNDING_SOURCE_FOLDER = "ignoreSurroundingSourceFolder";
    public static final String P_PART_UPLOAD_SIZE = "partUploadSize";
    public static final String P_PASSIVE = "passive";
    /**
     * User password
     */
    public static final String P_PASSWORD = "pw-account";
    public static final String P_PRIVATE_KEY_PATH = "sftp.auth.privateKeyPath";
    public static final String P_SERVER_ADDRESS = "serverAddress";
    public static final String P_SERVER_PORT = "serverPort";
    public static final String P_SFTP_AUTH_TYPE = "sftpAuthType";
    public static final String P_TRANSFER_TYPE = "transferType";
    public static final String P_USER = "account";

    /**
     * Selects the protocol to use for communication with the FTP server
     */
    private transient ObjectProperty<FTPConnectionType> mpropFTPConnectionType;

    /**
     * Selects the authentication type for the SFTP connection (public key or client)
     */
    private transient ObjectProperty<SFTPAuthType> mpropSFTPAuthType;

    /**
     * Selects the connection strategy to use when connecting FTPS with server (implicit or explicit SSL)
     */
    private transient ObjectProperty<FTPSConnectionStrategy> mpropFTPSConnectionStrategy;

    /**
     * Construct the action model
     */
    public ActionFTPModel() {
        // The connection type property already starts at FTP, so this set raises no change event
        // and stores nothing under P_CONNECTION_TYPE until another type is chosen.
        setFTPConnectionType(FTPConnectionType.FTP);
        setFTPPassive(true);
        setFTPEncoding("UTF-8");
        setIgnoreFileSizeCheck(false);
    }

    /**
     * Moves values stored under legacy property keys to the current keys
     */
    @Override
    protected void checkModelPropertiesImpl() {
        super.checkModelPropertiesImpl();

        // Each legacy key is moved only when non-empty and is removed afterwards, so a later check
        // does not apply it again.
        String strOld = null;
        strOld = getModelProperty(".serverAddress", "");
        if (strOld.length() > 0) {
            setFTPServerAddress(strOld);
            removeModelProperty(".serverAddress");
        }

        strOld = getModelProperty(".serverPort", "");
        if (strOld.length() > 0) {
            // A non-numeric legacy port throws NumberFormatException, which leaves this key and
            // all later legacy keys unmigrated.
            setFTPServerPort(Integer.parseInt(strOld));
            removeModelProperty(".serverPort");
        }

        strOld = getModelProperty(".user", "");
        if (strOld.length() > 0) {
            setFTPUser(strOld);
            removeModelProperty(".user");
        }

        strOld = getModelProperty(".password", "");
        if (strOld.length() > 0) {
            setFTPPassword(strOld);
            removeModelProperty(".password");
        }

        strOld = getModelProperty(".passive", "");
        if (strOld.length() > 0) {
            // Only the exact string "true" gives true; any other non-empty value gives false.
            setFTPPassive("true".equals(strOld));
            removeModelProperty(".passive");
        }

        // Only a legacy private key path switches the type to PUBLIC_KEY; without that key the
        // stored type stays as it is.
        strOld = getModelProperty("privateKeyPath", "");
        if (strOld.length() > 0) {
            setSFTPAuthPublicKeyPrivateKeyPath(strOld);
            setSFTPAuthType(SFTPAuthType.PUBLIC_KEY);
            removeModelProperty("privateKeyPath");
        }

        strOld = getModelProperty(".connectionType", "");
        if (strOld.length() > 0) {
            setFTPConnectionType(FTPConnectionType.parse(strOld));
            removeModelProperty(".connectionType");
        }

        strOld = getModelProperty(".connectionStrategy", "");
        if (strOld.length() > 0) {
            setFTPSConnectionStrategy(FTPSConnectionStrategy.parse(strOld));
            removeModelProperty(".connectionStrategy");
        }

        strOld = getModelProperty(".ignoreSurroundingFolder", "");
        if (strOld.length() > 0) {
            setIgnoreSurroundingSourceFolder("true".equals(strOld));
            removeModelProperty(".ignoreSurroundingFolder");
        }

        strOld = getModelProperty("ignoreFileSizeCheckError", "");
        if (strOld.length() > 0) {
            setIgnoreFileSizeCheck("true".equals(strOld));
            removeModelProperty("ignoreFileSizeCheckError");
        }
    }

    /**
     * @return property with connection type
     */
    public ObjectProperty<FTPConnectionType> connectionTypeProperty() {
        // The field is transient, so it is null again after deserialization and is recreated here
        // from the stored model value, FTP when none is stored.
        if (this.mpropFTPConnectionType == null) {
            this.mpropFTPConnectionType = new SimpleObjectProperty<>(this, "connection type",
                FTPConnectionType.parse(getModelProperty(P_CONNECTION_TYPE, FTPConnectionType.FTP.getValue())));
            // The listener is added after the initial value, so the default is never written to
            // the model; only later changes are, and null is stored as null.
            this.mpropFTPConnectionType.addListener((observable, oldValue, newValue) -> {
                setModelProperty(P_CONNECTION_TYPE, (newValue == null) ? null : newValue.getValue(), false);
            });
        }
        return this.mpropFTPConnectionType;
    }

    /**
     * @return property with connection strategy, implicit or explicit SSL
     */
    public ObjectProperty<FTPSConnectionStrategy> ftpsConnectionStrategyProperty() {
        // Same lazy pattern as connectionTypeProperty; IMPLICIT_SSL lives only in the property
        // until another value is set.
        if (this.mpropFTPSConnectionStrategy == null) {
            this.mpropFTPSConnectionStrategy = new SimpleObjectProperty<>(this, "FTPS connection strategy",
                FTPSConnectionStrategy.parse(getModelProperty(P_FTPS_CONNECTION_STRATEGY, FTPSConnectionStrategy.IMPLICIT_SSL.getValue())));
            this.mpropFTPSConnectionStrategy.addListener((observable, oldValue, newValue) -> {
                setModelProperty(P_FTPS_CONNECTION_STRATEGY, (newValue == null) ? null : newValue.getValue(), false);
            });
        }
        return this.mpropFTPSConnectionStrategy;
    }

    @Override
    public String getClassID() {
        return "system.action.ftp";
    }

    @Override
    public FTPConnectionType getFTPConnectionType() {
        return connectionTypeProperty().get();
    }

    @Override
    public String getFTPEncoding() {
        return getModelProperty(P_ENCODING, "UTF-8");
    }

    @Override
    public String getFTPPassword() {
        return getModelProperty(P_PASSWORD, "");
    }

    @Override
    public FTPSConnectionStrategy getFTPSConnectionStrategy() {
        return ftpsConnectionStrategyProperty().get();
    }

    @Override
    public String getFTPServerAddress() {
        return getModelProperty(P_SERVER_ADDRESS, "");
    }

    @Override
    public String getFTPServerPath() {
        // Fixed to empty; setFTPServerPath ignores its argument.
        return "";
    }

    @Override
    public int getFTPServerPort() {
        // Defaults to 21 when unset; unlike getPartUploadSize, a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(getModelProperty(P_SERVER_PORT, "21"));
    }

    /**
     * @return transfer type (ASCII, binary or chosen by file); AUTO when unset
     */
    public FTPTransferType getFTPTransferType() {
        FTPTransferType type = FTPTransferType.parse(getModelProperty(P_TRANSFER_TYPE, ""));
        return type == null ? FTPTransferType.AUTO : type;
    }

    @Override
    public String getFTPUser() {
        return getModelProperty(P_USER, "");
    }

    /**
     * @return maximum number of bytes per part for files uploaded to the FTP server. If less then 0,
     * no part uploading will be used.
     */
    public int getPartUploadSize() {
        try {
            // Any value that cannot be parsed gives -1, which disables part uploading.
            return Integer.parseInt(getModelProperty(P_PART_UPLOAD_SIZE, "-1"));
        }
        catch (Exception ex) {
            return -1;
        }
    }

    @Override
    public String getSFTPAuthPublicKeyPrivateKeyPath() {
        return getModelProperty(P_PRIVATE_KEY_PATH, "");
    }

    @Override
    public SFTPAuthType getSFTPAuthType() {
        return sftpAuthTypeProperty().get();
    }

    @Override
    public boolean isFTPIgnoringInvisible() {
        // Fixed to true; setFTPIgnoringInvisible leaves it unchanged.
        return true;
    }

    @Override
    public boolean isFTPPassive() {
        // Absent means passive; only the exact string "true" counts.
        return "true".equals(getModelProperty(P_PASSIVE, "true"));
    }

    /**
     * @return indicating if remote size checking will be performed or not
     */
    public boolean isIgnoringFileSizeCheck() {
        // An absent value reads as true, while new models store false from the constructor; only
        // the exact string "true" counts.
        return "true".equals(getModelProperty(P_IGNORE_FILE_SIZE_CHECK, "true"));
    }

    /**
     * @return indicating if surrounding source folder will be ignored or not
     */
    public boolean isIgnoringSurroundingSourceFolder() {
        return "true".equals(getModelProperty(P_IGNORE_SURROUNDING_SOURCE_FOLDER, "false"));
    }

    /**
     * Keeps the JavaFX properties in step with values set by key. A ChangeListener fires only when
     * the value changes, so pushing back an equal value does not trigger the listener again and
     * the round trip ends.
     */
    @Override
    protected void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates) {
        super.modelPropertySet(strKey, strValue, fMoreUpdates);
        if (P_CONNECTION_TYPE.equals(strKey)) {
            connectionTypeProperty().set(FTPConnectionType.parse(strValue));
        }
        if (P_FTPS_CONNECTION_STRATEGY.equals(strKey)) {
            ftpsConnectionStrategyProperty().set(FTPSConnectionStrategy.parse(strValue));
        }
        if (P_SFTP_AUTH_TYPE.equals(strKey)) {
            sftpAuthTypeProperty().set(SFTPAuthType.parse(strValue));
        }
    }

    @Override
    public void setFTPConnectionType(FTPConnectionType type) {
        connectionTypeProperty().set(type);
    }

    @Override
    public void setFTPEncoding(String str) {
        setModelProperty(P_ENCODING, str, false);
    }

    @Override
    public void setFTPIgnoringInvisible(boolean fIgnore) {}

    @Override
    public void setFTPPassive(boolean fPassive) {
        setModelProperty(P_PASSIVE, fPassive ? "true" : "false", false);
    }

    @Override
    public void setFTPPassword(String str) {
        setModelProperty(P_PASSWORD, str, false);
    }

    @Override
    public void setFTPSConnectionStrategy(FTPSConnectionStrategy strategy) {
        ftpsConnectionStrategyProperty().set(strategy);
    }

    @Override
    public void setFTPServerAddress(String str) {
        setModelProperty(P_SERVER_ADDRESS, str, false);
    }

    @Override
    public void setFTPServerPath(String str) {}

    @Override
    public void setFTPServerPort(int iPort) {
        setModelProperty(P_SERVER_PORT, iPort + "", false);
    }

    public void setFTPTransferType(FTPTransferType type) {
        setModelProperty(P_TRANSFER_TYPE, (type == null) ? null : type.getValue(), false);
    }

    @Override
    public void setFTPUser(String str) {
        setModelProperty(P_USER, str, false);
    }

    /**
     * @param fIgnore indicating if remote size checking will be performed or not
     */
    public void setIgnoreFileSizeCheck(boolean fIgnore) {
        setModelProperty(P_IGNORE_FILE_SIZE_CHECK, fIgnore ? "true" : "false", false);
    }

    /**
     * @param fIgnore indicating if surrounding folder will be ignored or not
     */
    public void setIgnoreSurroundingSourceFolder(boolean fIgnore) {
        setModelProperty(P_IGNORE_SURROUNDING_SOURCE_FOLDER, fIgnore ? "true" : "false", false);
    }

    /**
     * @param iSize maximum number of bytes per part for files uploaded to the FTP server. If less then 0,
     * no part uploading will be used.
     */
    public void setPartUploadSize(int iSize) {
        setModelProperty(P_PART_UPLOAD_SIZE, iSize + "", false);
    }

    @Override
    public void setSFTPAuthPublicKeyPrivateKeyPath(String str) {
        setModelProperty(P_PRIVATE_KEY_PATH, str, false);
    }

    @Override
    public void setSFTPAuthType(SFTPAuthType type) {
        sftpAuthTypeProperty().set(type);
    }

    /**
     * @return property with authentication type for SFTP
     */
    public ObjectProperty<SFTPAuthType> sftpAuthTypeProperty() {
        // CLIENT lives only in the property; it reaches the model only when a different value is
        // set.
        if (this.mpropSFTPAuthType == null) {
            this.mpropSFTPAuthType = new SimpleObjectProperty<>(this, "sftp auth type",
                SFTPAuthType.parse(getModelProperty(P_SFTP_AUTH_TYPE, SFTPAuthType.CLIENT.getValue())));
            this.mpropSFTPAuthType.addListener((observable, oldValue, newValue) -> {
                setModelProperty(P_SFTP_AUTH_TYPE, (newValue == null) ? null : newValue.getValue(), false);
            });
        }
        return this.mpropSFTPAuthType;
    }

    @Override
    public boolean willRemoveOriginalItem() {
        return false;
    }
}
