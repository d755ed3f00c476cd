package se.obmevo.corbit.common.portfolio;

/**
 * Task that downloads the original files of the selected assets.
 */
public class PortfolioTaskGetAssetOriginalModel extends PortfolioTaskAssetGeneralModel {
	private static final long serialVersionUID = 1L;
}
