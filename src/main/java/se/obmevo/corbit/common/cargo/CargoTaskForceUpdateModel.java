package se.obmevo.corbit.common.cargo;

/**
 * Task that makes the server broadcast a job or a file again.
 */
public class CargoTaskForceUpdateModel extends CargoTaskGeneralModel {
	private static final long serialVersionUID = 1L;
}
