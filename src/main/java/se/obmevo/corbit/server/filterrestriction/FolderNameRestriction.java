package se.obmevo.corbit.server.filterrestriction;

/**
 * Checks if a rule is valid for the folder name.
 */
public class FolderNameRestriction
	extends NameRestriction {
    /**
     * Matching is inherited from NameRestriction; only the ID differs.
     */
    @Override
	public String getRestrictionID() {
		return "folderName";
	}
}
