package se.obmevo.fx;

import java.text.DateFormatSymbols;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.controlsfx.control.PopOver;

/**
 * Icon panes (a region styled by CSS classes inside a fixed size pane), day and month labels,
 * pop-overs and colour conversion.
 */
public class LFXUtil {

	public static StackPane createIconPane(int iSize, String... rgstrStyleClass) {
		return createIconPane(iSize, iSize, rgstrStyleClass);
	}

	public static StackPane createIconPane(int iWidth, int iHeight, String... rgstrStyleClass) {
		StackPane pnl = new StackPane(new Region());
		pnl.getStyleClass().add("icon-pane");
		pnl.setMinSize(iWidth, iHeight);
		pnl.setPrefSize(iWidth, iHeight);
		pnl.setMaxSize(iWidth, iHeight);
		pnl.setAlignment(Pos.CENTER);
		resetIconPane(pnl, rgstrStyleClass);
		return pnl;
	}

	public static StackPane createCircleIconPane(int iSize, String... rgstrStyleClass) {
		return createCircleIconPane(iSize, iSize, rgstrStyleClass);
	}

	/** An icon pane clipped to a circle. */
	public static StackPane createCircleIconPane(int iWidth, int iHeight, String... rgstrStyleClass) {
		StackPane pnl = createIconPane(iWidth, iHeight, rgstrStyleClass);
		pnl.getStyleClass().add("circle");
		pnl.setClip(new Circle(iWidth / 2.0, iHeight / 2.0, Math.min(iWidth, iHeight) / 2.0));
		return pnl;
	}

	/** Replaces the style classes of the pane's icon region. */
	public static void resetIconPane(StackPane pnl, String... rgstrStyleClass) {
		Region rgn = null;
		if (!pnl.getChildren().isEmpty() && pnl.getChildren().get(0) instanceof Region)
			rgn = (Region) pnl.getChildren().get(0);
		else {
			rgn = new Region();
			pnl.getChildren().setAll(rgn);
		}
		rgn.getStyleClass().setAll("icon");
		if (rgstrStyleClass != null)
			rgn.getStyleClass().addAll(rgstrStyleClass);
	}

	/** Short weekday name; iDay as in Calendar (1 = Sunday ... 7 = Saturday), 0 also Saturday. */
	public static Label createDayLabel(int iDay) {
		int i = iDay == 0 ? 7 : iDay;
		Label lbl = new Label(new DateFormatSymbols().getShortWeekdays()[i]);
		lbl.getStyleClass().add("day-label");
		return lbl;
	}

	/** Short month name; iMonth 0 = January. */
	public static Label createMonthLabel(int iMonth) {
		Label lbl = new Label(new DateFormatSymbols().getShortMonths()[iMonth]);
		lbl.getStyleClass().add("month-label");
		return lbl;
	}

	/** A pop-over that closes when it loses focus; fHeader shows its title. */
	public static PopOver createPopOver(boolean fHeader) {
		PopOver pop = new PopOver();
		pop.setDetachable(false);
		pop.setHeaderAlwaysVisible(fHeader);
		pop.setAutoHide(true);
		pop.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);
		return pop;
	}

	public static Color convertColor(java.awt.Color color) {
		return Color.rgb(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 255.0);
	}
}
