/*
 * Plays one of two roles, chosen by the constructor. Built with a connection, it keeps the list of
 * joined channels and sends join requests through a reusable outgoing buffer. In that form
 * handlePacket decodes each incoming packet and updates channel membership, the shared user table
 * and the chat UI. Built with an activity, the same untyped fields hold the package name, update
 * notes and licence text that showEulaDialog displays. Each method casts the fields to the types
 * its constructor stored, so calling a method on the other form throws ClassCastException.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

import app.render.KeyBlocker;
import app.util.BridgeConstants;
import app.util.ByteUtils;
import app.util.PacketBuffer;
import app.util.PacketWriter;
import bridge.bidding.Deal2;
import net.syribex.android.free.bridge.R;

/**
 * Depending on the constructor, holds either the channel state of a server
 * connection (channel list and packet buffers) or the texts of the EULA dialog.
 */
public final class ChannelManager
{
    /**
     * A LinkedList of ClubEntry in the connection form; the package name String in the activity
     * form.
     */
    public Serializable channels;
    /**
     * Incoming PacketBuffer, refilled by every handlePacket call; the update-notes String in the
     * activity form.
     */
    public Object packet;
    /**
     * Outgoing PacketBuffer reused by joinChannel in the connection form; the licence String in
     * the activity form.
     */
    public Object eula;
    /**
     * Gates notices about other users joining, leaving or taking control; in the activity form it
     * also decides whether the dialog gets a Cancel button.
     */
    public boolean notifyEnabled;
    public Object context; // BridgeConnection or Activity
    
    public ChannelManager(BridgeConnection server)
    {
        channels = new LinkedList();
        notifyEnabled = true;
        packet = new PacketBuffer(80, 80, 80);
        eula = new PacketBuffer(80, 80, 80);
        this.context = server;
    }
    
    /**
     * Only validates and sends the request: the channel is not added here, and handlePacket adds
     * it when a type 3 packet arrives.
     */
    public void joinChannel(int channelIndex, String channelName, String password)
    {   
        BridgeConnection server = (BridgeConnection) this.context;
    	if( channelName == null || channelName.equals("") ) {
    		server.ui.showError("Invalid channel name!"); return;
    	}
    
        // Names must match exactly, so a join for a name already in the list is refused before any
        // bytes are sent.
        if( findChannelByName(channelName) != null ) {
            server.ui.showError("Already joined channel!"); return;
        }
        // A null password is sent as an empty string, so writeString always gets a value.
        if(password == null) password = "";
        
        PacketBuffer eula = (PacketBuffer) this.eula;
        // The buffer is reset first, so the packet holds only this request's three fields and no
        // leftovers from an earlier join.
        eula.resetCounts();
        eula.writeInt(channelIndex);
        eula.writeString(channelName);
        eula.writeString(password);
        
        byte type = 1;
        // Packet id 38 with subtype 1 and the sender's own id, which is narrowed to a byte.
        server.sendBytes(PacketWriter.buildSizedPacket(38, type, (byte)server.myId, eula));
    }
    

    /**
     * Linear scan by numeric index that returns the first match, or null. The list is not locked
     * while it is scanned.
     */
    public ClubEntry findChannelById(int id)
    {
        for(ListIterator itor = ((LinkedList) channels).listIterator(0);itor.hasNext();)
        {
            ClubEntry ch = (ClubEntry)itor.next();
            if(ch.index == id) return ch;
        }
        return null;
    }
    

    /**
     * Exact, case-sensitive name match that returns the first entry found, or null.
     */
    public ClubEntry findChannelByName(String name)
    {
        for(ListIterator itor = ((LinkedList) channels).listIterator(0);itor.hasNext();)
        {
            ClubEntry ch = (ClubEntry)itor.next();
            if(ch.name.equals(name)) return ch;
        }
        return null;
    }
    
    
    /**
     * Activity form only, since context is cast to Activity. Returns null if the package lookup
     * fails.
     */
    public PackageInfo getPackageInfo2()
    {
        PackageInfo pi = null;
        Context activity = (Activity)context;

        try {
                pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }
    
    
    /**
     * Reads one packet: a type byte, then a byte that is discarded, then the body into the shared
     * buffer. Each branch must read fields in the same order the server wrote them, and fields
     * that are not used are still read to move past them. Types not listed below are read and then
     * dropped.
     */
    public void handlePacket() throws IOException
    {
        BridgeConnection server = (BridgeConnection) this.context;
        PacketBuffer packet = (PacketBuffer) this.packet;
        int i = 0;
        byte pktType = server.input.readByte();
        server.input.readByte();
        packet.readFrom(server.input);
        // Rewinds reading so the fields of this packet are read from its start.
        packet.resetReadPositions();
        
        if(pktType==2) // error message
        {
            server.ui.showError(packet.readString());
            
        } else if(pktType==3) /* user joined channel, update channels[] */
        {
            int ch = packet.readInt(); // channel-id
            int uid = packet.readInt(); // who
            String chname = packet.readString(); // which channel
            String uname = packet.readString(); // name of who
            // The trailing byte is read only to move past it.
            packet.readByte();
            ClubEntry ent2 = findChannelByName(chname);
            
            // Called before the lookup so the user is already in the shared table when the new
            // entry is built from getUserById.
            ChatUser user2 = ChatUser.getOrCreateUser(uid, uname);
            // A first join to an unknown channel creates its entry from this user and adds a
            // history tag such as "[name]", which the leave branch later removes by the same text.
            if(ent2==null){
            	ent2 = new ClubEntry(ch,chname,ChatUser.getUserById(uid));
                ((LinkedList) channels).add(ent2);
                String entry = "["+chname+"]";
                if(entry.startsWith("[")) server.ui.chatHistory.add(entry);
                else server.ui.chatHistory.add(0, entry);
            } else {
            	ent2.members.add(user2);
            }
            
            // Notices about other users depend on notifyEnabled; the notice for our own join
            // always shows.
            if(uid != server.myId) 
            {
                String msg = ">> " + ByteUtils.replaceArgs(server.ui.app.getString(R.string.join_channel_2),user2.label, chname);
                if(notifyEnabled) server.ui.showNotice(msg);
            } else {
                String msg = ">> " + ByteUtils.replaceArg1(server.ui.app.getString(R.string.join_channel_1), chname);
                server.ui.showNotice(msg);
            }
            
        } else if(pktType==5) /* user leaved channel, update channels */
        {
            int ch = packet.readInt(); // channel-id
            int uid = packet.readInt(); // who
            int sub = packet.readInt(); // controller id
            packet.readString();
            String name = packet.readString(); // controller name
            // Leaves are matched by channel id, while joins are matched by channel name.
            ClubEntry ent2 = findChannelById(ch);
            ChatUser user2 = ChatUser.getUserById(uid);
            if(ent2 != null)
            {
                // A user id that is not in the table still produces the notices below, with "?" as
                // the name.
                if(user2 != null) ent2.members.remove(user2);
                if(uid != server.myId) 
                {
                    String text = ">> " + (user2 != null ? user2.label : "?") + " left channel [" + ent2.name + "].";
                    if(notifyEnabled) server.ui.showNotice(text);
                    
                    // Control changes only when the reported controller differs from the stored
                    // rank. For example, with rank 4 and sub 7, rank becomes 7 and the new
                    // controller is announced.
                    if(sub != ent2.rank)
                    {
                        // Registers an unknown controller under the name sent, so the notice can
                        // show its label. A negative id or an empty name skips this, and the
                        // notice then shows "?" unless the user is already known.
                        if(sub >= 0 && !name.equals("")) ChatUser.getOrCreateUser(sub,name);
                        synchronized(ent2) { ent2.rank = sub; }
                        ChatUser ctrl = ChatUser.getUserById(sub);
                        text = ">> Channel [" + ent2.name + "] is now controlled by " + (ctrl != null ? ctrl.label : "?") + ".";
                        if(notifyEnabled) server.ui.showNotice(text);
                    }
                } else {
                    // For our own leave, the entry is removed from the list along with its
                    // "[name]" history tag, the same text added on join.
                    String text = ">> Left channel [" + ent2.name + "].";
                    server.ui.showNotice(text);
                    ((LinkedList) channels).remove(ent2);
                    server.ui.chatHistory.remove("["+ent2.name+"]");
                }
            }
        } else if(pktType==6) /* channel chat */
        {
            int ch = packet.readInt(); // channel-id
            int uid = packet.readInt(); // who
            String uname = packet.readString();
            String content = packet.readString();
            ClubEntry ent2 = findChannelById(ch);
            // Chat for a channel that is not in the list still shows, labelled "?".
            String name = ent2 != null ? ent2.name  : "?";
            
            ChatUser.getOrCreateUser(uid,uname);
            // The channel name, user name and content are all HTML-encoded before they are put
            // into the markup.
            server.ui.appendHtml("<font color="+ChatController.COLOR_CYAN+">"+"["+TextUtils.htmlEncode(name)+"] ["+TextUtils.htmlEncode(uname)+"]: "+TextUtils.htmlEncode(content)+"</font>");
        } else if(pktType==7) // channel command
        {
            int ch = packet.readInt(); // channel-id
            int uid = packet.readInt(); // who
            String cmd = packet.readString();
            String arg = packet.readString();
            
            String uname = packet.readString();
            // Registers the sender so that later lookups of uid find a user.
            ChatUser.getOrCreateUser(uid,uname);
            
            // Command and argument go to the UI as a two-element array with message code 17; any
            // exception from sending drops the command silently.
            String[] args = new String[] { cmd, arg };
            try {
                server.ui.app.sendUiMessage(17, ch, uid, args);
            } catch (Exception e) { return; }

        } else if(pktType==8) /* user refused to join channel */
        {
            int uid = packet.readInt();
            packet.readInt();
            String chname = packet.readString();
            
            ChatUser user2 = ChatUser.getUserById(uid);
        	// Refusals from users not in the table are not shown.
        	if( user2 == null) return;

        	String text = ">> " + user2.label + " refuses to join [" + chname + "].";
            server.ui.showNotice(text);
            
        } else if(pktType==9) /* user message */
        {
        	int fromId = packet.readInt(); int toId = packet.readInt();
            String fromName = packet.readString(); String toName = packet.readString();
            String content = packet.readString();

            ChatUser from = ChatUser.getOrCreateUser(fromId, fromName);
            ChatUser to = ChatUser.getOrCreateUser(toId, toName);

            // Ignore...
            if( from!=null && server.ignoredNames.contains(from.label) ) return;
            
            // getOrCreateUser returns the one shared instance for each id, so an identity
            // comparison is enough. For our own whisper, the recipient goes to the recent list;
            // otherwise the sender does.
            if(server.self == from)
            {
                server.ui.showNotice("[Whisper] to ["+to.label+"]: "+content);
                // Enqueue recipent as whisperer (recent)
                server.ui.addRecentPlayer(to);
            } else {
                // Blocked between busy players of the same channel
                boolean delivered = true;
                try {
					// Blocked only when both users are in the same type-1 channel in state 2
					// (busy), both seats are below the channel limit, and
					// Deal2.sameParityDifferent accepts them. Any exception during the test leaves
					// the message delivered.
					if (from.channel != null && from.channel.type == 1 && to.channel.id == from.channel.id
							&& to.channel.state == 2 
							&& to.seat < to.channel.limit && from.seat < from.channel.limit 
							&& Deal2.sameParityDifferent(to.seat, from.seat)) {
						delivered = false;
					}
				} catch (Exception ex) {}
                
                // A blocked whisper still shows the sender and still adds them to the recent list;
                // only the text is replaced.
                if( delivered ) {
                	server.ui.showNotice("[Whisper] ["+from.label+"]: "+content);
                } else {
                	server.ui.showNotice("[Whisper] ["+from.label+"]: "+"***Message blocked***");
                }
                // Enqueue sender as whisperer (recent)
                server.ui.addRecentPlayer(from);
            }
            
        } else if(pktType==10) /* user list for a channel */
        {
            int ch = packet.readInt(); // channel-id
            ClubEntry club2 = findChannelById(ch);
            // Lists for channels that were not joined are dropped without reading further.
            if(club2==null) return;
            
            packet.readString();
            // The controller id replaces rank, and the name read next registers that user.
            club2.rank     = packet.readInt();
            String cname = packet.readString();
            
            ChatUser user2 = ChatUser.getOrCreateUser(club2.rank,cname);

            // The member list is rebuilt from scratch, so users missing from this packet are
            // removed.
            club2.members.clear();
            
            int count = packet.readInt();
            for(i = 0;i < count;i++) {
                
            	int uid = packet.readInt();
                String uname = packet.readString();
                user2 = ChatUser.getOrCreateUser(uid, uname);
                // Entries that cannot be created, because of a negative id or a null name, are
                // skipped rather than added as null.
                if (user2 != null)
                    club2.members.add(user2);
                
            }

        } else if(pktType==11) 
        {
            StringBuffer sb = new StringBuffer("Channel list:");
            for(i = 0;i < packet.stringCount;i++) {
                // Every string in the packet is read. The prefix "Channel list:" has no ": " until
                // the first name is added, so a comma goes only before the later names. For
                // example, names a and b give "Channel list: a, b."
                sb.append((sb.indexOf(": ")>=0?",":"")+" "+packet.readString());
            }
            sb.append(".");
            server.ui.showNotice(sb.toString());
            
        } else if(pktType==12) // error message
        {
            String cmd = packet.readString();
            String arg = packet.readString();
            // Both strings are passed to the UI, which formats the error.
            server.ui.showErrorFrom(cmd, arg);
            
        } else if(pktType==13) /* public message */
        {
            int uid = packet.readInt();
            String content = packet.readString();
            try 
            {
            // The sender's seat indexes BridgeConstants.names. An unknown uid or an out-of-range
            // seat throws, and the message is then dropped silently.
            String result = "["+BridgeConstants.names[server.room.get(uid).seat]+"]: "+content;
            server.ui.showNotice(result);

            } catch(Exception e) {}
        }
    }
    
    
    /**
     * True when any joined channel has a member with the given user id. -1 always gives false.
     * Each member list is scanned under its entry's lock.
     */
    public boolean isUserInAnyChannel(int id)
    {
        for(ListIterator itor = ((LinkedList) channels).listIterator(0);itor.hasNext();)
        {
            ClubEntry ch = (ClubEntry)itor.next();
            if(ch==null) continue;
            ChatUser val = null;

           synchronized(ch)
            {
                for(ListIterator itor2 = ch.members.listIterator(0);id != -1 && itor2.hasNext();)
                {
                    ChatUser elm = (ChatUser)itor2.next();
                    if(elm.id == id) { val = elm; break; }
                }
            }
           if( val != null ) return true;
        }
        return false;
    }
    

    /*----------------------------------------------------------------------------------*
     * EULA / update UI
     *----------------------------------------------------------------------------------*/
    
    public void showEulaDialog(boolean force)
    {
        // Activity form only, since the fields are read as Strings below. A null result from
        // getPackageInfo2 would throw at the version check.
        PackageInfo pi = getPackageInfo2();
        Activity activity = ((Activity)context);

        final Context mContext = activity;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The dialog shows when the installed versionCode differs from the value stored under
        // "eula_", which defaults to 0, or when force is set. For example, versionCode 12 with
        // nothing stored compares 12 with 0 and shows the dialog.
        boolean mustShowEula = pi.versionCode != preferences.getInt("eula_", 0);
        if(mustShowEula || force)
        {
            // The title is the package name followed by " v" and the version name.
            String title = ((String)channels) + " v" + pi.versionName;
            String message = (String)packet+"\n\n"+(String)eula;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogClickHandler(this,preferences,4));
            // Cancel is offered only when notifyEnabled is set, and the activity constructor sets
            // it to true.
            if(notifyEnabled) builder.setNegativeButton(android.R.string.cancel, new ActionClickListener2(this,8));
            builder.setOnKeyListener(new KeyBlocker());
            // The dialog cannot be cancelled, so back presses and touches outside it do not
            // dismiss it; key events also go to the KeyBlocker set above.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    
    /**
     * Activity form: channels starts empty and is replaced by the package name once context is
     * set.
     */
    public ChannelManager(Activity activity)
    {
        channels = "";
        packet = "== Update Notes ==";
        eula = 
            "== End User License Agreement ==\n"+
            "Copyright (c) 2010, Example Studio\n"+
            "All rights reserved.\n\n"+
            
            "THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS \"AS IS\" AND "+
            "ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED "+
            "WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED. "+
            "IN NO EVENT SHALL THE COPYRIGHT HOLDER OR CONTRIBUTORS BE LIABLE FOR ANY DIRECT, INDIRECT, "+
            "INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, "+
            "PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS "+
            "INTERRUPTION) HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, "+
            "STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY "+
            "OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.";
        notifyEnabled = true;
        context = activity;
        // Must follow context = activity, because getPackageInfo2 casts context to Activity.
        channels = getPackageInfo2().packageName;
    }
}
