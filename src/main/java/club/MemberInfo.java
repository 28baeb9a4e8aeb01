/*
 * Holds one club member's fields, which toString prints as semicolon-separated name=value pairs
 * ending in a period.
 */
package club;

public final class MemberInfo {
	public String member;
	public String memberClass;
	public String key;
	public String tag;
	public String name;
	public String des;
	public int gold;
	public int clubPoints;

	public MemberInfo() {
		
	}
	
	/**
	 * The print order differs from the field order, with clubPoints third. Null strings print as
	 * "null".
	 */
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		
		final String FS = ";";
		sb.append("member=").append(member).append(FS);
		sb.append("memberClass=").append(memberClass).append(FS);
		sb.append("clubPoints=").append(clubPoints).append(FS);
		sb.append("key=").append(key).append(FS);
		sb.append("tag=").append(tag).append(FS);
		sb.append("name=").append(name).append(FS);
		sb.append("des=").append(des).append(FS);
		sb.append("gold=").append(gold);
		
		sb.append(".");
		return sb.toString();		
	}
}
