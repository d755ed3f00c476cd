/*
 * Builds a form pane for FTP-family connection settings. It holds a connection type combo, a
 * server address field, a login field and an authentication area that shows either one password
 * field or an SFTP section. The SFTP section has a client/public-key radio choice that switches
 * between a password field and a private key file plus passphrase. Each control is built lazily by
 * its getter and reports edits through the inherited invalidation listener. Switching cross-fades
 * panes with ParallelTransitions whose rate sets the direction, while opacity listeners add or
 * remove the faded panes from their StackPane.
 */
package se.obmevo.corbit.client;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.HPos;
import javafx.scene.Node;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.core.ftp.SFTPAuthType;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.control.BrowseTextField;
import se.obmevo.util.TextUtil;

public abstract class AFTPConnectionSetupPane extends AChangePane {
	private VBox                         mpnlContent;
	private CustomTextField              mtfServerAddress;
	private CustomTextField              mtfUserLogin;
	private CustomPasswordField          mtfRegularUserPassword;
	private CustomPasswordField          mtfSFTPUserPassword;
	private CustomPasswordField          mtfSFTPAuthPassphrase;
	private BrowseTextField              mtfSFTPAuthPrivateKeyFile;
	private VBox                         mpnlAuthenticationSFTP;
	private VBox                         mpnlAuthenticationRegular;
	private VBox                         mpnlAuthenticationSFTPTypeClient;
	private VBox                         mpnlAuthenticationSFTPTypePublicKey;
	private HBox                         mpnlAuthenticationSFTPType;
	private FTPConnectionTypeComboBox    mcmbConnectionType;
	private ToggleGroup                  mgrpSFTPAuthType;
	private RadioButton                  mrbtnSFTPAuthClient;
	private RadioButton                  mrbtnSFTPAuthPublicKey;
	/**
	 * The content box's children in their initial order, copied once by getPaneContent; used to
	 * work out where a hidden child goes when it is shown again.
	 */
	private List<Node>                   mlstNodeForIndex;
	private ObjectProperty<SFTPAuthType> mpropSFTPAuthType; // SFTP Authentication Type Property
	/**
	 * Holds the regular and SFTP auth panes; which of them is a child at a given moment follows
	 * their opacity, see the listeners in getPaneAuth.
	 */
	private StackPane	mpnlAuthentication;
	private StackPane	mpnlAuthenticationSFTPTypeSetup;

	// Transitions settings:
	private static final Duration	FADE_DURATION = Duration.millis( 170 );

	// FTP/SFTP Authentication settings pane change Transition Animation:
	private ParallelTransition mtransitionAuthentication;
	/**
	 * Both faders run inside mtransitionAuthentication in opposite directions, so one run fades
	 * one pane out while the other fades in.
	 */
	private FadeTransition	mtransitionFaderAuthenticationSFTP;
	private FadeTransition	mtransitionFaderAuthenticationRegular;
	
	// SFTP Authentication Type Change Animation for settings pane:
	private ParallelTransition mtransitionSFTPTypeSetup;
	/**
	 * Same pairing for the SFTP type panes, driven together by mtransitionSFTPTypeSetup.
	 */
	private FadeTransition mtransitionFaderAuthenticationSFTPTypeClient;
	private FadeTransition mtransitionFaderAuthenticationSFTPTypePublicKey;
	
	/* *********************************************************************************
	 * 
	 * Construction
	 * 
	 */

	public AFTPConnectionSetupPane() {
		super();

		getStyleClass().add( "ftp-connection-setup-container" );

		// Building the content here creates every control and pane and fills nodeList before the
		// listeners below look any of them up.
		getChildren().add( getPaneContent() );

		// Only changes into or out of SFTP start the auth fade; switching between two non-SFTP
		// types leaves the regular password pane as it is.
		ftpConnectionTypeProperty().addListener( (oValue, vOld, vNew) -> {
			if ( FTPConnectionType.SFTP.equals( vOld ) || FTPConnectionType.SFTP.equals( vNew ) ) {
				setSFTPConnectionVisible(FTPConnectionType.SFTP.equals( vNew ));
			}
		} );

		// Any selection other than the public-key button, including null, maps to CLIENT. The
		// property listener then selects the same toggle again, which is no change, so the two
		// listeners do not loop.
		getRadioGroupSFTPAuthType().selectedToggleProperty().addListener( (oValue, vOld, vNew) -> {
			setSFTPAuthType(getRadioSFTPAuthPublicKey().equals( vNew ) ? SFTPAuthType.PUBLIC_KEY : SFTPAuthType.CLIENT);
		} );

		// Setting FTP starts the auth fade only if the combo held SFTP before; otherwise the
		// regular pane, added at opacity 1, stays shown.
		setConnectionType( FTPConnectionType.FTP );
		// The property starts with no value, so CLIENT is a change: its listener selects the
		// client radio and runs the SFTP type fade with rate -1, the direction that shows the
		// client pane and hides the public key pane.
		setSFTPAuthType( SFTPAuthType.CLIENT );
	}

	/* *********************************************************************************
	 * 
	 * Methods / Functions
	 * 
	 */
	
	@Override
	protected void clearImpl() {
		// Goes through the combo, so the connection type listener fires and fades back to the
		// regular pane if the previous type was SFTP. The SFTP auth type and its radios are not
		// reset here.
		getComboConnectionType().setValue( FTPConnectionType.FTP );
		getTextFieldServerAddress().clear();
		getTextFieldSFTPAuthPrivateKeyFile().clear();
		getTextFieldUserLogin().clear();
		getTextFieldPasswordRegular().clear();
		getTextFieldPasswordSFTPClient().clear();
		getTextFieldPasswordSFTPPublicKey().clear();
	}

	/**
	 * Exposes the combo's own value property, so a listener or binding on it sees exactly the
	 * changes the combo makes.
	 */
	public ObjectProperty<FTPConnectionType> ftpConnectionTypeProperty() {
		return getComboConnectionType().valueProperty();
	}

	public FTPConnectionTypeComboBox getComboConnectionType() {
		if ( mcmbConnectionType == null ) {
			mcmbConnectionType = new FTPConnectionTypeComboBox();
			// Every change of type marks the pane as changed through the inherited invalidation
			// listener.
			mcmbConnectionType.valueProperty().addListener( getInvalidationListener() );
		}
		return mcmbConnectionType;
	}

	public FTPConnectionType getConnectionType() {
		return ftpConnectionTypeProperty().get();
	}

	/**
	 * Counts the nodes before cmp in the original order that currently have a parent, which is the
	 * index where cmp must be reinserted to keep that order. With the order combo, server, login,
	 * auth and the combo removed, reinserting the server gives 0, as the detached combo is
	 * skipped. If cmp is not in the list, every attached node is counted, giving the end.
	 */
	private int getCurrentActiveIndex(Node cmp) {
		// Найти индекс текущего child-элемента по отношению к общему списку компонентов
		int iIndex = 0;
		for ( Node node : nodeList() ) {
			if ( node.equals( cmp ) )
				break;
			if ( node.getParent() != null ) {
				iIndex++;
			}
		}
		return iIndex;
	}

	private StackPane getPaneAuth() {
		if ( mpnlAuthentication == null ) {
			mpnlAuthentication = new StackPane();
			mpnlAuthentication.getStyleClass().add( "ftp-auth-container" );
			// Only the regular pane is a child at first; the SFTP pane starts at opacity 0 and is
			// added by its opacity listener.
			mpnlAuthentication.getChildren().addAll(getPaneAuthRegular());
			
			// intValue truncates, so any opacity below 1.0 counts as 0: the pane is removed as
			// soon as a fade-out passes below 1.0, e.g. at 0.98, and added back only when its
			// opacity reaches exactly 1.0 from a lower value.
			getPaneAuthRegular().opacityProperty().addListener((oValue, vOld, vNew)->{
				if ( vNew.intValue() == 0 )
					mpnlAuthentication.getChildren().remove( getPaneAuthRegular() );
					
				if (vNew.intValue() > 0 && vOld.intValue() == 0)
					mpnlAuthentication.getChildren().add( getPaneAuthRegular() );
			});
			
			// Same rule for the SFTP pane: on a fade-in from 0 it becomes a child only when the
			// fade reaches 1.0.
			getPaneAuthSFTP().opacityProperty().addListener((oValue, vOld, vNew)->{
				if ( vNew.intValue() == 0 )
					mpnlAuthentication.getChildren().remove( getPaneAuthSFTP() );
					
				if (vNew.intValue() > 0 && vOld.intValue() == 0)
					mpnlAuthentication.getChildren().add( getPaneAuthSFTP() );
			});
		}		
		return mpnlAuthentication;
	}

	private VBox getPaneAuthRegular() {
		if ( mpnlAuthenticationRegular == null ) {
			mpnlAuthenticationRegular = new VBox();
			mpnlAuthenticationRegular.getStyleClass().add( "ftp-auth-regular" );
			mpnlAuthenticationRegular.getChildren().addAll( getTextFieldPasswordRegular() );
		}
		return mpnlAuthenticationRegular;
	}
	
	private VBox getPaneAuthSFTP() {
		if ( mpnlAuthenticationSFTP == null ) {
			mpnlAuthenticationSFTP = new VBox();
			mpnlAuthenticationSFTP.getStyleClass().add( "ftp-auth-sftp" );
			mpnlAuthenticationSFTP.getChildren().addAll( getPaneSFTPAuthType(), getPaneSFTPAuthTypeSetup() );
			// Starts hidden to match the start of the auth fade, where regular is at 1 and SFTP at
			// 0.
			mpnlAuthenticationSFTP.setOpacity( 0.0 );
		}
		return mpnlAuthenticationSFTP;
	}
	
	private VBox getPaneContent() {
		if ( mpnlContent == null ) {
			mpnlContent = new VBox();
			mpnlContent.getStyleClass().addAll( "connection-container", "ftp" );
			mpnlContent.getChildren()
					.addAll( getComboConnectionType(), getTextFieldServerAddress(), getTextFieldUserLogin(), getPaneAuth() );
			// The setXxxActive methods rely on this one-time copy of the order to put detached
			// children back in place.
			nodeList().addAll( mpnlContent.getChildren() );
		}
		return mpnlContent;
	}
	
	private HBox getPaneSFTPAuthType() {
		if (mpnlAuthenticationSFTPType == null) {
			mpnlAuthenticationSFTPType = new HBox();
			mpnlAuthenticationSFTPType.getStyleClass().add( "ftp-sftp-authtype-container" );
			mpnlAuthenticationSFTPType.getChildren().addAll( getRadioSFTPAuthClient(), getRadioSFTPAuthPublicKey());
		}
		return mpnlAuthenticationSFTPType;
	}
	
	private StackPane getPaneSFTPAuthTypeSetup() {
		if (mpnlAuthenticationSFTPTypeSetup == null) {
			mpnlAuthenticationSFTPTypeSetup = new StackPane();
			mpnlAuthenticationSFTPTypeSetup.getStyleClass().add( "ftp-auth-sftp-type-setup" );
			mpnlAuthenticationSFTPTypeSetup.getChildren().addAll( getPaneSFTPAuthTypeSetupClient() );
			
			// Same add and remove by truncated opacity as in getPaneAuth, applied to the client
			// and public key setup panes.
			getPaneSFTPAuthTypeSetupClient().opacityProperty().addListener((oValue, vOld, vNew)->{
				if ( vNew.intValue() == 0 )
					mpnlAuthenticationSFTPTypeSetup.getChildren().remove( getPaneSFTPAuthTypeSetupClient() );
				
				if ( vNew.intValue() > 0 && vOld.intValue() == 0 )
					mpnlAuthenticationSFTPTypeSetup.getChildren().add( getPaneSFTPAuthTypeSetupClient() );
			});
			
			getPaneSFTPAuthTypeSetupPublicKey().opacityProperty().addListener((oValue, vOld, vNew)->{
				if ( vNew.intValue() == 0 )
					mpnlAuthenticationSFTPTypeSetup.getChildren().remove( getPaneSFTPAuthTypeSetupPublicKey() );
				
				if ( vNew.intValue() > 0 && vOld.intValue() == 0 )
					mpnlAuthenticationSFTPTypeSetup.getChildren().add( getPaneSFTPAuthTypeSetupPublicKey() );
			});
		}
		return mpnlAuthenticationSFTPTypeSetup;
	}	
	
	private VBox getPaneSFTPAuthTypeSetupClient() {
		if (mpnlAuthenticationSFTPTypeClient == null) {
			mpnlAuthenticationSFTPTypeClient = new VBox();
			mpnlAuthenticationSFTPTypeClient.getStyleClass().add( "ftp-auth-sftp-type-client" );
			mpnlAuthenticationSFTPTypeClient.getChildren().addAll( getTextFieldPasswordSFTPClient() );
			// Unmanaged once fully transparent, so a pane at opacity 0 takes no layout space in
			// the StackPane even while it is still a child.
			mpnlAuthenticationSFTPTypeClient.managedProperty().bind( mpnlAuthenticationSFTPTypeClient.opacityProperty().greaterThan(0) );
		}		
		return mpnlAuthenticationSFTPTypeClient;
	}
	
	private VBox getPaneSFTPAuthTypeSetupPublicKey() {
		if (mpnlAuthenticationSFTPTypePublicKey == null) {
			mpnlAuthenticationSFTPTypePublicKey = new VBox();
			mpnlAuthenticationSFTPTypePublicKey.getStyleClass().add( "ftp-auth-sftp-type-publickey" );
			mpnlAuthenticationSFTPTypePublicKey.getChildren().addAll(getTextFieldSFTPAuthPrivateKeyFile(),getTextFieldPasswordSFTPPublicKey());
			// Starts at 0 because the SFTP type fade begins with the public key pane hidden; the
			// binding below then makes it unmanaged from the start.
			mpnlAuthenticationSFTPTypePublicKey.setOpacity( 0.0 );
			mpnlAuthenticationSFTPTypePublicKey.managedProperty().bind( mpnlAuthenticationSFTPTypePublicKey.opacityProperty().greaterThan(0) );
		}
		return mpnlAuthenticationSFTPTypePublicKey;
	}

	public String getPasswordRegular() {
		return getTextFieldPasswordRegular().getText();
	}
	
	public String getPasswordSFTPClient() {
		return getTextFieldPasswordSFTPClient().getText();
	}
	
	public String getPasswordSFTPPublicKey() {
		return getTextFieldPasswordSFTPPublicKey().getText();
	}

	private ToggleGroup getRadioGroupSFTPAuthType() {
		if ( mgrpSFTPAuthType == null ) {
			mgrpSFTPAuthType = new ToggleGroup();
		}
		return mgrpSFTPAuthType;
	}

	private RadioButton getRadioSFTPAuthClient() {
		if ( mrbtnSFTPAuthClient == null ) {
			mrbtnSFTPAuthClient = new RadioButton( TextUtil.get( "ftpAuth-client" ) );
			mrbtnSFTPAuthClient.selectedProperty().addListener( getInvalidationListener() );
			GridPane.setFillWidth( mrbtnSFTPAuthClient, false );
			GridPane.setHalignment( mrbtnSFTPAuthClient, HPos.LEFT );
			// Joining the shared group makes the two radios mutually exclusive; the group listener
			// in the constructor turns the selection into the auth type property.
			getRadioGroupSFTPAuthType().getToggles().add( mrbtnSFTPAuthClient );
		}
		return mrbtnSFTPAuthClient;
	}

	private RadioButton getRadioSFTPAuthPublicKey() {
		if ( mrbtnSFTPAuthPublicKey == null ) {
			mrbtnSFTPAuthPublicKey = new RadioButton( TextUtil.get( "ftpAuth-publicKey" ) );
			mrbtnSFTPAuthPublicKey.selectedProperty().addListener( getInvalidationListener() );
			GridPane.setFillWidth( mrbtnSFTPAuthPublicKey, false );
			GridPane.setHalignment( mrbtnSFTPAuthPublicKey, HPos.LEFT );
			getRadioGroupSFTPAuthType().getToggles().add( mrbtnSFTPAuthPublicKey );
		}
		return mrbtnSFTPAuthPublicKey;
	}

	public String getServerAddress() {
		// Trimmed, like the private key path but unlike the login and passwords, so blanks around
		// the address are dropped.
		return getTextFieldServerAddress().getText().trim();
	}

	public String getSFTPAuthPrivateKeyPath() {
		return getTextFieldSFTPAuthPrivateKeyFile().getText().trim();
	}

	public SFTPAuthType getSFTPAuthType() {
		return sftpAuthTypeProperty().get();
	}

	private CustomPasswordField getTextFieldPasswordRegular() {
		if ( mtfRegularUserPassword == null ) {
			mtfRegularUserPassword = new CustomPasswordField();
			mtfRegularUserPassword
					.setLeft( LFXUtil.createCircleIconPane( 16, "icon-decoration", "password" ) );
			mtfRegularUserPassword.textProperty().addListener( getInvalidationListener() );
			GridPane.setHgrow( mtfRegularUserPassword, Priority.ALWAYS );
			mtfRegularUserPassword.setMaxWidth( Double.MAX_VALUE );
			mtfRegularUserPassword.setPromptText( TextUtil.get( "accountPasswordPrompt" ) );
		}
		return mtfRegularUserPassword;
	}
	
	private CustomPasswordField getTextFieldPasswordSFTPClient() {
		if ( mtfSFTPUserPassword == null ) {
			mtfSFTPUserPassword = new CustomPasswordField();
			mtfSFTPUserPassword
					.setLeft( LFXUtil.createCircleIconPane( 16, "icon-decoration", "password" ) );
			mtfSFTPUserPassword.textProperty().addListener( getInvalidationListener() );
			GridPane.setHgrow( mtfSFTPUserPassword, Priority.ALWAYS );
			mtfSFTPUserPassword.setMaxWidth( Double.MAX_VALUE );
			mtfSFTPUserPassword.setPromptText( TextUtil.get( "accountPasswordPrompt" ) );
		}
		return mtfSFTPUserPassword;
	}
	
	private CustomPasswordField getTextFieldPasswordSFTPPublicKey() {
		if ( mtfSFTPAuthPassphrase == null ) {
			mtfSFTPAuthPassphrase = new CustomPasswordField();
			mtfSFTPAuthPassphrase
					.setLeft( LFXUtil.createCircleIconPane( 16, "icon-decoration", "password" ) );
			mtfSFTPAuthPassphrase.textProperty().addListener( getInvalidationListener() );
			GridPane.setHgrow( mtfSFTPAuthPassphrase, Priority.ALWAYS );
			mtfSFTPAuthPassphrase.setMaxWidth( Double.MAX_VALUE );
			mtfSFTPAuthPassphrase.setPromptText( TextUtil.get( "passphrase" ) );
		}
		return mtfSFTPAuthPassphrase;
	}

	public CustomTextField getTextFieldServerAddress() {
		if ( mtfServerAddress == null ) {
			mtfServerAddress = new CustomTextField();
			mtfServerAddress.setLeft( LFXUtil.createCircleIconPane( 16, "icon-decoration",
					"server" ) );
			mtfServerAddress.textProperty().addListener( getInvalidationListener() );
			GridPane.setHgrow( mtfServerAddress, Priority.ALWAYS );
			mtfServerAddress.setMaxWidth( Double.MAX_VALUE );
			mtfServerAddress.setPromptText( TextUtil.get( "ftpServerAddressPrompt" ) );
		}
		return mtfServerAddress;
	}

	private BrowseTextField getTextFieldSFTPAuthPrivateKeyFile() {
		if ( mtfSFTPAuthPrivateKeyFile == null ) {
			mtfSFTPAuthPrivateKeyFile = new BrowseTextField( TextUtil.get( "privateKeyFile" ) );
			mtfSFTPAuthPrivateKeyFile.setFileSelector( true );
			mtfSFTPAuthPrivateKeyFile.setLeft( LFXUtil.createCircleIconPane( 16,
					"icon-decoration", "key" ) );
			mtfSFTPAuthPrivateKeyFile.textProperty().addListener( getInvalidationListener() );
			GridPane.setHgrow( mtfSFTPAuthPrivateKeyFile, Priority.ALWAYS );
			mtfSFTPAuthPrivateKeyFile.setMaxWidth( Double.MAX_VALUE );
			mtfSFTPAuthPrivateKeyFile.setPromptText( TextUtil.get( "privateKeyFile" ) );
		}
		return mtfSFTPAuthPrivateKeyFile;
	}

	private CustomTextField getTextFieldUserLogin() {
		if ( mtfUserLogin == null ) {
			mtfUserLogin = new CustomTextField();
			mtfUserLogin.setLeft( LFXUtil.createCircleIconPane( 16, "icon-decoration", "user" ) );
			mtfUserLogin.textProperty().addListener( getInvalidationListener() );
			GridPane.setHgrow( mtfUserLogin, Priority.ALWAYS );
			mtfUserLogin.setMaxWidth( Double.MAX_VALUE );
			mtfUserLogin.setPromptText( TextUtil.get( "accountLoginPrompt" ) );
		}
		return mtfUserLogin;
	}

	private ParallelTransition getTransitionAuth() {
		if ( mtransitionAuthentication == null ) {
			// One transition drives both auth faders over FADE_DURATION: rate 1 fades regular out
			// and SFTP in, rate -1 plays the same fades backwards.
			mtransitionAuthentication = new ParallelTransition( getPaneAuth(),
					getTransitionFaderAuthRegular(),
					getTransitionFaderAuthSFTP() );
			mtransitionAuthentication.setCycleCount(1);
		}
		return mtransitionAuthentication;
	}

	private FadeTransition getTransitionFaderAuthRegular() {
		if ( mtransitionFaderAuthenticationRegular == null ) {
			// Regular goes 1 to 0 on a forward run while the SFTP fader goes 0 to 1; both use the
			// same duration and default interpolator, so the two opacities add up to 1 throughout.
			mtransitionFaderAuthenticationRegular = new FadeTransition( FADE_DURATION, getPaneAuthRegular() );
			mtransitionFaderAuthenticationRegular.setCycleCount( 1 );
			mtransitionFaderAuthenticationRegular.setFromValue( 1.0 );
			mtransitionFaderAuthenticationRegular.setToValue( 0.0 );
		}
		return mtransitionFaderAuthenticationRegular;
	}
	
	private FadeTransition getTransitionFaderAuthSFTP() {
		if ( mtransitionFaderAuthenticationSFTP == null ) {
			mtransitionFaderAuthenticationSFTP = new FadeTransition( FADE_DURATION, getPaneAuthSFTP() );
			mtransitionFaderAuthenticationSFTP.setCycleCount( 1 );
			mtransitionFaderAuthenticationSFTP.setFromValue( 0.0 );
			mtransitionFaderAuthenticationSFTP.setToValue( 1.0 );
		}
		return mtransitionFaderAuthenticationSFTP;
	}
	
	private FadeTransition getTransitionFaderAuthSFTPTypeClient() {
		if ( mtransitionFaderAuthenticationSFTPTypeClient == null ) {
			mtransitionFaderAuthenticationSFTPTypeClient = new FadeTransition( FADE_DURATION, getPaneSFTPAuthTypeSetupClient() );
			mtransitionFaderAuthenticationSFTPTypeClient.setCycleCount( 1 );
			// 1. is 1.0; on a forward run the client pane fades out while the public key pane
			// fades in.
			mtransitionFaderAuthenticationSFTPTypeClient.setFromValue( 1. );
			mtransitionFaderAuthenticationSFTPTypeClient.setToValue( 0.0 );
		}
		return mtransitionFaderAuthenticationSFTPTypeClient;
	}
	
	private FadeTransition getTransitionFaderAuthSFTPTypePublicKey() {
		if ( mtransitionFaderAuthenticationSFTPTypePublicKey == null ) {
			mtransitionFaderAuthenticationSFTPTypePublicKey = new FadeTransition( FADE_DURATION, getPaneSFTPAuthTypeSetupPublicKey() );
			mtransitionFaderAuthenticationSFTPTypePublicKey.setCycleCount( 1 );
			mtransitionFaderAuthenticationSFTPTypePublicKey.setFromValue( 0.0 );
			mtransitionFaderAuthenticationSFTPTypePublicKey.setToValue( 1.0 );
		}
		return mtransitionFaderAuthenticationSFTPTypePublicKey;
	}
	
	private ParallelTransition getTransitionSFTPTypeSetup() {
		if ( mtransitionSFTPTypeSetup == null ) {
			// Pairs the client and public key faders in one transition so a single rate change
			// swaps the two setup panes.
			mtransitionSFTPTypeSetup = new ParallelTransition(getPaneSFTPAuthTypeSetup(), 
												getTransitionFaderAuthSFTPTypeClient(),
												getTransitionFaderAuthSFTPTypePublicKey());
			mtransitionSFTPTypeSetup.setCycleCount(1);
		}
		return mtransitionSFTPTypeSetup;
	}
	
	public String getUserLogin() {
		return getTextFieldUserLogin().getText();
	}

	private List<Node> nodeList() {
		if ( mlstNodeForIndex == null ) {
			mlstNodeForIndex = new ArrayList<>();
		}
		return mlstNodeForIndex;
	}

	/**
	 * Removing detaches the combo but keeps its value and listeners; reactivating puts it back at
	 * its original position among the nodes still attached. The parent check keeps an attached
	 * combo from being added a second time, which JavaFX rejects as a duplicate child.
	 */
	public void setConnectionTypeActive(boolean fActive) {
		if ( fActive ) {
			if ( getComboConnectionType().getParent() == null ) {
				getPaneContent().getChildren().add(
						getCurrentActiveIndex( getComboConnectionType() ),
						getComboConnectionType() );
			}
		}
		else {
			getPaneContent().getChildren().remove( getComboConnectionType() );
		}
	}

	public void setPasswordRegular(String password ) {
		getTextFieldPasswordRegular().setText( password );
	}
	
	public void setPasswordSFTPClient(String password ) {
		getTextFieldPasswordSFTPClient().setText( password );
	}
	
	public void setPasswordSFTPAuthPublicKey(String password ) {
		getTextFieldPasswordSFTPPublicKey().setText( password );
	}
	
	public void setConnectionType(FTPConnectionType type) {
		getComboConnectionType().setValue( type );
	}
	
	public void setServerAddress(String address) {
		// null becomes an empty string; setUserLogin and the password setters pass their argument
		// through unchanged.
		getTextFieldServerAddress().setText( address == null ? "" : address );
	}

	/**
	 * Same hide and reinsert scheme as setConnectionTypeActive, applied to the server address
	 * field.
	 */
	public void setServerAddressActive(boolean fActive) {
		if ( fActive ) {
			if ( getTextFieldServerAddress().getParent() == null ) {
				getPaneContent().getChildren().add(
						getCurrentActiveIndex( getTextFieldServerAddress() ),
						getTextFieldServerAddress() );
			}
		}
		else {
			getPaneContent().getChildren().remove( getTextFieldServerAddress() );
		}
	}
	
	public void setSFTPAuthType(SFTPAuthType type) {
		sftpAuthTypeProperty().set( type );
	}

	public void setSFTPAuthPrivateKeyPath(String path) {
		getTextFieldSFTPAuthPrivateKeyFile().setText( path == null ? "" : path );
	}
	
	private void setSFTPAuthTypePublicKeyVisible(boolean fPublicKey) {
		// The rate alone picks the direction: forward shows the public key pane, backward the
		// client pane. The property listener only calls this on a change, so calls alternate
		// between true and false.
		getTransitionSFTPTypeSetup().setRate(fPublicKey ? 1 : -1);
		getTransitionSFTPTypeSetup().play();
	}
	
	private void setSFTPConnectionVisible(boolean fSFTPVisible) {
		// Called with true when the type becomes SFTP and with false when it leaves SFTP, so
		// forward and backward runs alternate.
		getTransitionAuth().setRate(fSFTPVisible ? 1 : -1);
		getTransitionAuth().play();
	}
	
	public void setUserLogin(String login) {
		getTextFieldUserLogin().setText( login );
	}

	/**
	 * Created lazily with no value, so the first non-null set always notifies. The listener keeps
	 * the radio group and the visible setup pane in step with the value, whether the change came
	 * from setSFTPAuthType or from a radio click.
	 */
	private ObjectProperty<SFTPAuthType> sftpAuthTypeProperty() {
		if ( mpropSFTPAuthType == null ) {
			mpropSFTPAuthType = new SimpleObjectProperty<>( this, "sftp auth type" );
			mpropSFTPAuthType.addListener( (oValue, vOld, vNew) -> {
				// setSFTPAuthType expects a non-null type: a null value reaches this switch, which
				// throws NullPointerException inside the listener.
				switch ( vNew ) {
					case CLIENT:
						getRadioGroupSFTPAuthType().selectToggle( getRadioSFTPAuthClient() );
						setSFTPAuthTypePublicKeyVisible(false);
						break;
					case PUBLIC_KEY:
						getRadioGroupSFTPAuthType().selectToggle( getRadioSFTPAuthPublicKey() );
						setSFTPAuthTypePublicKeyVisible(true);
						break;
					// Any other auth type leaves the radios and the setup panes unchanged.
					default:
						break;
				}
			} );
		}
		return mpropSFTPAuthType;
	}
}
