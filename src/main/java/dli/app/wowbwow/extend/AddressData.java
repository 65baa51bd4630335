package dli.app.wowbwow.extend;

/**
 * One row of the address region table: a region, the region it belongs to, its name and type.
 */
public class AddressData {

	private String regionId;
	/**
	 * Holds the regionId of the region this row belongs to.
	 */
	private String parentId;
	private String name;
	private String type;

	public String getRegionId() {
		return regionId;
	}

	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}
}
