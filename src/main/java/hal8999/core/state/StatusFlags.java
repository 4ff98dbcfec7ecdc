/*
 * Holds a bit set that setFlags ORs into, clearFlags removes from and reset zeroes.
 */
package hal8999.core.state;

@SuppressWarnings("unused")
public class StatusFlags{
	private int status;
	public void reset(){
		status = 0;
	}
	public final void setFlags(int newFlag){
		status |= newFlag;
	}
	public int getStatus(){
		return status;
	}
	protected final void clearFlags(int newFlag){
		status &= ~newFlag;
	}
}
