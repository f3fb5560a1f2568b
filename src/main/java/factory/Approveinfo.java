package factory;

/**
 * The certification wizard's progress: the page shown ("starts": "1" the first page, "2" the
 * second, ...) and what its first page took (real name, ID number) for the last page to submit.
 */
public class Approveinfo {
	private String starts;
	private String realName;
	private String idCard;

	public String getStarts() {
		return starts;
	}

	public void setStarts(String starts) {
		this.starts = starts;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}
}
