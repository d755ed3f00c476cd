/*
 * Shows login progress as one shared pane, with a progress indicator above a status label, and
 * keeps a loaded counter and a total counter for each kind of resource as lazily created static
 * integer properties. Everything is static and reached through the class. Every property accessor
 * first creates the singleton pane, because the pane is passed as each property's bean. Loaders
 * post increments through the addLoaded methods, which run on the JavaFX application thread and
 * never raise a loaded count above its total, so totals must be set before increments take effect.
 * setProgress maps a login phase, plus a fraction within that phase, to one overall indicator
 * value.
 */
package se.obmevo.corbit.client.login;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.common.WorkflowComponentCategoryType;

public class LoginProgressPane extends VBox
{
    /**
     * Login phases in order, each holding the overall progress at which it starts. A phase ends at
     * the next constant's value, or at 1.0 after the last one, so the declaration order decides
     * how setProgress interpolates.
     */
    public enum LoginProgressState
    {
        CONNECTING(0.00f),
        INITIATE_BROADCAST(0.20f),
        LOAD_SYSTEM_SETUP(0.30f);

        /**
         * Start of this phase on the indicator's 0 to 1 scale.
         */
        private float mfValue;

        LoginProgressState(float fValue)
        {
            this.mfValue = fValue;
        }

        public float getValue()
        {
            return this.mfValue;
        }
    }

    /**
     * Singleton pane created on first use by getInstance. The controls and counters below are
     * static too, so all callers share one pane and one set of counts.
     */
    private static LoginProgressPane    minstance;
    /**
     * The indicator and label are static nodes added to the single pane's children, and a node has
     * only one parent, so adding either one to another layout would take it out of this pane.
     */
    private static ProgressIndicator    mprogress;
    private static Label                mlblStatus;

    /**
     * Each kind of resource has a loaded and a total counter, both starting at 0 and created the
     * first time their accessor is called.
     */
    private static IntegerProperty      mpropSMTPLoadedCount;
    private static IntegerProperty      mpropSMTPTotalCount;

    private static IntegerProperty      mpropSourceLoadedCount;
    private static IntegerProperty      mpropSourceTotalCount;
    private static IntegerProperty      mpropFilterLoadedCount;
    private static IntegerProperty      mpropFilterTotalCount;
    private static IntegerProperty      mpropActionLoadedCount;
    private static IntegerProperty      mpropActionTotalCount;

    /**
     * This pair backs the station accessors, stationLoadedCountProperty and
     * stationTotalCountProperty.
     */
    private static IntegerProperty      mpropWorkflowLoadedCount;
    private static IntegerProperty      mpropWorkflowTotalCount;

    private static IntegerProperty      mpropSystemBucketLoadedCount;
    private static IntegerProperty      mpropSystemBucketTotalCount;

    private static IntegerProperty      mpropCustomizedIPTCLoadedCount;
    private static IntegerProperty      mpropCustomizedIPTCTotalCount;
    private static IntegerProperty      mpropCustomizedXMPLoadedCount;
    private static IntegerProperty      mpropCustomizedXMPTotalCount;

    private static IntegerProperty      mpropUserLoadedCount;
    private static IntegerProperty      mpropUserTotalCount;

    /**
     * Derived sums bound to six of the other counters; see commonResourcesLoadedCountProperty.
     */
    private static IntegerProperty      mpropCommonResourcesLoadedCount;
    private static IntegerProperty      mpropCommonResourcesTotalCount;

    private static IntegerProperty      mpropPortfolioServerLoadedCount;
    private static IntegerProperty      mpropPortfolioServerTotalCount;

    private static IntegerProperty      mpropCargoServerLoadedCount;
    private static IntegerProperty      mpropCargoServerTotalCount;

    private static IntegerProperty      mpropGAMServerLoadedCount;
    private static IntegerProperty      mpropGAMServerTotalCount;

    /**
     * Private, so the pane is only made through getInstance. It stacks the indicator over the
     * status label, centered, with 21 pixels between them.
     */
    private LoginProgressPane()
    {
        setAlignment(Pos.CENTER);
        setSpacing(21d);
        setFillWidth(true);

        getChildren().add(getProgressIndicator());
        getChildren().add(getLabelStatus());
    }

    /**
     * Like every counter accessor here, builds the property on its first call, with the singleton
     * pane as bean and 0 as initial value, and returns that same instance on later calls.
     */
    public static IntegerProperty actionLoadedCountProperty()
    {
        if (mpropActionLoadedCount == null)
        {
            mpropActionLoadedCount = new SimpleIntegerProperty(getInstance(), "action loaded count", 0);
        }
        return mpropActionLoadedCount;
    }

    public static IntegerProperty actionTotalCountProperty()
    {
        if (mpropActionTotalCount == null)
        {
            mpropActionTotalCount = new SimpleIntegerProperty(getInstance(), "action total count", 0);
        }
        return mpropActionTotalCount;
    }

    /**
     * The increment runs inside Platform.runLater, so calls from any thread are applied on the
     * JavaFX thread in posting order. Math.min caps loaded at total: with total 2 and loaded 2 the
     * value stays 2, and while total is still 0 every increment is dropped.
     */
    public static void addLoadedCargoServer()
    {
        Platform.runLater(() -> cargoServerLoadedCountProperty().set(
                Math.min(cargoServerTotalCountProperty().get(), cargoServerLoadedCountProperty().get() + 1)));
    }

    /**
     * Only the ACTION, FILTER and SOURCE categories are counted, and any other category reaches
     * default and changes nothing. The switch runs inside the posted task, so a null category
     * throws on the JavaFX thread, not in the caller.
     */
    public static void addLoadedComponent(WorkflowComponentCategoryType category)
    {
        Platform.runLater(() ->
        {
            switch (category)
            {
                case ACTION:
                    actionLoadedCountProperty()
                            .set(Math.min(actionTotalCountProperty().get(), actionLoadedCountProperty().get() + 1));
                    break;
                case FILTER:
                    filterLoadedCountProperty()
                            .set(Math.min(filterTotalCountProperty().get(), filterLoadedCountProperty().get() + 1));
                    break;
                case SOURCE:
                    sourceLoadedCountProperty()
                            .set(Math.min(sourceTotalCountProperty().get(), sourceLoadedCountProperty().get() + 1));
                    break;
                default:
                    break;
            }
        });
    }

    public static void addLoadedCustomizedIPTC()
    {
        Platform.runLater(() -> customizedIPTCLoadedCountProperty().set(
                Math.min(customizedIPTCTotalCountProperty().get(), customizedIPTCLoadedCountProperty().get() + 1)));
    }

    public static void addLoadedCustomizedXMP()
    {
        Platform.runLater(() -> customizedXMPLoadedCountProperty().set(
                Math.min(customizedXMPTotalCountProperty().get(), customizedXMPLoadedCountProperty().get() + 1)));

    }

    public static void addLoadedGAMServer()
    {
        Platform.runLater(() -> GAMServerLoadedCountProperty()
                .set(Math.min(GAMServerTotalCountProperty().get(), GAMServerLoadedCountProperty().get() + 1)));
    }

    public static void addLoadedPortfolioServer()
    {
        Platform.runLater(() -> portfolioServerLoadedCountProperty().set(
                Math.min(portfolioServerTotalCountProperty().get(), portfolioServerLoadedCountProperty().get() + 1)));
    }

    public static void addLoadedSMTP()
    {
        Platform.runLater(() -> smtpLoadedCountProperty()
                .set(Math.min(smtpTotalCountProperty().get(), smtpLoadedCountProperty().get() + 1)));
    }

    /**
     * Station counts are stored in the workflow-named fields, through stationLoadedCountProperty
     * and stationTotalCountProperty.
     */
    public static void addLoadedStation()
    {
        Platform.runLater(() -> stationLoadedCountProperty()
                .set(Math.min(stationTotalCountProperty().get(), stationLoadedCountProperty().get() + 1)));
    }

    public static void addLoadedSystemBucket()
    {
        Platform.runLater(() -> systemBucketLoadedCountProperty().set(
                Math.min(systemBucketTotalCountProperty().get(), systemBucketLoadedCountProperty().get() + 1)));
    }

    public static void addLoadedUser()
    {
        Platform.runLater(() -> userLoadedCountProperty()
                .set(Math.min(userTotalCountProperty().get(), userLoadedCountProperty().get() + 1)));
    }

    public static IntegerProperty cargoServerLoadedCountProperty()
    {
        if (mpropCargoServerLoadedCount == null)
        {
            mpropCargoServerLoadedCount = new SimpleIntegerProperty(getInstance(), "Cargo Server loaded count", 0);
        }
        return mpropCargoServerLoadedCount;
    }

    public static IntegerProperty cargoServerTotalCountProperty()
    {
        if (mpropCargoServerTotalCount == null)
        {
            mpropCargoServerTotalCount = new SimpleIntegerProperty(getInstance(), "Cargo Server total count", 0);
        }
        return mpropCargoServerTotalCount;
    }

    /**
     * This property is bound, not set, so its value always equals the sum of the cargo, GAM, SMTP,
     * portfolio, customized IPTC and customized XMP loaded counts. For example, 1 cargo plus 2 GAM
     * with the rest at 0 reads 3. User, system bucket, station and component counts are not
     * included, and calling set on it throws because it is bound.
     */
    public static IntegerProperty commonResourcesLoadedCountProperty()
    {
        if (mpropCommonResourcesLoadedCount == null)
        {
            mpropCommonResourcesLoadedCount =
                    new SimpleIntegerProperty(getInstance(), "Common Resources loaded count", 0);
            // The binding is made once, on the first call, and creates any of the six source
            // properties that do not yet exist.
            mpropCommonResourcesLoadedCount.bind(cargoServerLoadedCountProperty().add(GAMServerLoadedCountProperty())
                    .add(smtpLoadedCountProperty()).add(portfolioServerLoadedCountProperty())
                    .add(customizedIPTCLoadedCountProperty()).add(customizedXMPLoadedCountProperty()));
        }

        return mpropCommonResourcesLoadedCount;
    }

    /**
     * Total counterpart of commonResourcesLoadedCountProperty: it is bound to the sum of the
     * totals of the same six kinds and is likewise not settable.
     */
    public static IntegerProperty commonResourcesTotalCountProperty()
    {
        if (mpropCommonResourcesTotalCount == null)
        {
            mpropCommonResourcesTotalCount =
                    new SimpleIntegerProperty(getInstance(), "Common Resources total count", 0);
            mpropCommonResourcesTotalCount.bind(cargoServerTotalCountProperty().add(GAMServerTotalCountProperty())
                    .add(smtpTotalCountProperty()).add(portfolioServerTotalCountProperty())
                    .add(customizedIPTCTotalCountProperty()).add(customizedXMPTotalCountProperty()));
        }

        return mpropCommonResourcesTotalCount;
    }

    public static IntegerProperty customizedIPTCLoadedCountProperty()
    {
        if (mpropCustomizedIPTCLoadedCount == null)
        {
            mpropCustomizedIPTCLoadedCount = new SimpleIntegerProperty(getInstance(), "Customized IPTC loaded count", 0);
        }
        return mpropCustomizedIPTCLoadedCount;
    }

    public static IntegerProperty customizedIPTCTotalCountProperty()
    {
        if (mpropCustomizedIPTCTotalCount == null)
        {
            mpropCustomizedIPTCTotalCount = new SimpleIntegerProperty(getInstance(), "Customized IPTC total count", 0);
        }
        return mpropCustomizedIPTCTotalCount;
    }

    public static IntegerProperty customizedXMPLoadedCountProperty()
    {
        if (mpropCustomizedXMPLoadedCount == null)
        {
            mpropCustomizedXMPLoadedCount = new SimpleIntegerProperty(getInstance(), "Customized XMP loaded count", 0);
        }
        return mpropCustomizedXMPLoadedCount;
    }

    public static IntegerProperty customizedXMPTotalCountProperty()
    {
        if (mpropCustomizedXMPTotalCount == null)
        {
            mpropCustomizedXMPTotalCount = new SimpleIntegerProperty(getInstance(), "Customized XMP total count", 0);
        }
        return mpropCustomizedXMPTotalCount;
    }

    public static IntegerProperty filterLoadedCountProperty()
    {
        if (mpropFilterLoadedCount == null)
        {
            mpropFilterLoadedCount = new SimpleIntegerProperty(getInstance(), "filter loaded count", 0);
        }
        return mpropFilterLoadedCount;
    }

    public static IntegerProperty filterTotalCountProperty()
    {
        if (mpropFilterTotalCount == null)
        {
            mpropFilterTotalCount = new SimpleIntegerProperty(getInstance(), "filter total count", 0);
        }
        return mpropFilterTotalCount;
    }

    public static IntegerProperty GAMServerLoadedCountProperty()
    {
        if (mpropGAMServerLoadedCount == null)
        {
            mpropGAMServerLoadedCount = new SimpleIntegerProperty(getInstance(), "GAM Server loaded count", 0);
        }
        return mpropGAMServerLoadedCount;
    }

    public static IntegerProperty GAMServerTotalCountProperty()
    {
        if (mpropGAMServerTotalCount == null)
        {
            mpropGAMServerTotalCount = new SimpleIntegerProperty(getInstance(), "GAM Server total count", 0);
        }
        return mpropGAMServerTotalCount;
    }

    /**
     * Lazy singleton. The first call builds the pane, and the constructor in turn builds the
     * indicator and the label.
     */
    public static LoginProgressPane getInstance()
    {
        if (minstance == null)
        {
            minstance = new LoginProgressPane();
        }
        return minstance;
    }

    public static Label getLabelStatus()
    {
        if (mlblStatus == null)
        {
            mlblStatus = new Label();
        }
        return mlblStatus;
    }

    /**
     * A new ProgressIndicator starts indeterminate, so setting 0 makes it determinate and empty
     * from the start.
     */
    public static ProgressIndicator getProgressIndicator()
    {
        if (mprogress == null)
        {
            mprogress = new ProgressIndicator();
            mprogress.setProgress(0);
        }

        return mprogress;
    }

    public static IntegerProperty portfolioServerLoadedCountProperty()
    {
        if (mpropPortfolioServerLoadedCount == null)
        {
            mpropPortfolioServerLoadedCount = new SimpleIntegerProperty(getInstance(), "Portfolio Server loaded count",
                    0);
        }
        return mpropPortfolioServerLoadedCount;
    }

    public static IntegerProperty portfolioServerTotalCountProperty()
    {
        if (mpropPortfolioServerTotalCount == null)
        {
            mpropPortfolioServerTotalCount = new SimpleIntegerProperty(getInstance(), "Portfolio Server total count",
                    0);
        }
        return mpropPortfolioServerTotalCount;
    }

    /**
     * Posts the label text and indicator value to the JavaFX thread. The value moves from this
     * state's start toward the next state's start by fProgress. For example, INITIATE_BROADCAST at
     * 0.5 gives 0.20 + (0.30 - 0.20) * 0.5 = 0.25, and the last state, LOAD_SYSTEM_SETUP, spans up
     * to 1.0, so 0.5 gives 0.65. fProgress is not clamped, and state must not be null because its
     * value is read inside the posted task.
     */
    public static void setProgress(LoginProgressState state, float fProgress, String strStatus)
    {
        Platform.runLater(() -> {
            // A null status clears the label instead of passing null to setText.
            getLabelStatus().setText(strStatus == null ? "" : strStatus);
            float fNext = 1.00f;
            LoginProgressState states[] = LoginProgressState.values();
            // The loop stops one short of the end so that states[i + 1] stays in range. If state
            // is the last constant, no match is found and fNext keeps 1.0.
            for (int i = 0; i < states.length - 1; i++)
            {
                if (state == states[i])
                {
                    fNext = states[i + 1].getValue();
                }
            }

            float fP = state.getValue() + (fNext - state.getValue()) * fProgress;
            getProgressIndicator().setProgress(fP);
        });

        // Short pause after posting the update
        try
        {
            // The pause runs on the caller's thread after the update is queued; the update itself
            // runs later on the JavaFX thread.
            Thread.sleep(10);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so the caller can still see the interruption; the update
            // is already queued and still runs.
            Thread.currentThread().interrupt();
        }
    }

    public static IntegerProperty smtpLoadedCountProperty()
    {
        if (mpropSMTPLoadedCount == null)
        {
            mpropSMTPLoadedCount = new SimpleIntegerProperty(getInstance(), "SMTP loaded count", 0);
        }
        return mpropSMTPLoadedCount;
    }

    public static IntegerProperty smtpTotalCountProperty()
    {
        if (mpropSMTPTotalCount == null)
        {
            mpropSMTPTotalCount = new SimpleIntegerProperty(getInstance(), "SMTP total count", 0);
        }
        return mpropSMTPTotalCount;
    }

    public static IntegerProperty sourceLoadedCountProperty()
    {
        if (mpropSourceLoadedCount == null)
        {
            mpropSourceLoadedCount = new SimpleIntegerProperty(getInstance(), "source loaded count", 0);
        }
        return mpropSourceLoadedCount;
    }

    public static IntegerProperty sourceTotalCountProperty()
    {
        if (mpropSourceTotalCount == null)
        {
            mpropSourceTotalCount = new SimpleIntegerProperty(getInstance(), "source total count", 0);
        }
        return mpropSourceTotalCount;
    }

    public static IntegerProperty stationLoadedCountProperty()
    {
        if (mpropWorkflowLoadedCount == null)
        {
            mpropWorkflowLoadedCount = new SimpleIntegerProperty(getInstance(), "station loaded count", 0);
        }
        return mpropWorkflowLoadedCount;
    }

    public static IntegerProperty stationTotalCountProperty()
    {
        if (mpropWorkflowTotalCount == null)
        {
            mpropWorkflowTotalCount = new SimpleIntegerProperty(getInstance(), "station total count", 0);
        }
        return mpropWorkflowTotalCount;
    }

    public static IntegerProperty systemBucketLoadedCountProperty()
    {
        if (mpropSystemBucketLoadedCount == null)
        {
            mpropSystemBucketLoadedCount = new SimpleIntegerProperty(getInstance(), "System bucket loaded count", 0);
        }
        return mpropSystemBucketLoadedCount;
    }

    public static IntegerProperty systemBucketTotalCountProperty()
    {
        if (mpropSystemBucketTotalCount == null)
        {
            mpropSystemBucketTotalCount = new SimpleIntegerProperty(getInstance(), "System bucket total count", 0);
        }
        return mpropSystemBucketTotalCount;
    }

    public static IntegerProperty userLoadedCountProperty()
    {
        if (mpropUserLoadedCount == null)
        {
            mpropUserLoadedCount = new SimpleIntegerProperty(getInstance(), "User loaded count", 0);
        }
        return mpropUserLoadedCount;
    }

    public static IntegerProperty userTotalCountProperty()
    {
        if (mpropUserTotalCount == null)
        {
            mpropUserTotalCount = new SimpleIntegerProperty(getInstance(), "User total count", 0);
        }
        return mpropUserTotalCount;
    }
}
