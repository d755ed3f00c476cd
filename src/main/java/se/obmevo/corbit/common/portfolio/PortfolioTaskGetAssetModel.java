package se.obmevo.corbit.common.portfolio;

/**
 * Task that lists the selected assets with their field values.
 */
public class PortfolioTaskGetAssetModel extends PortfolioTaskAssetGeneralModel {
	private static final long serialVersionUID = 1L;
}
