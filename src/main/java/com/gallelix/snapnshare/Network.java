/*
 * Defines the message types exchanged over KryoNet, the port they use, and a method that registers
 * every one of them with an endpoint's Kryo instance. ChatMessage is the envelope that carries a
 * type code, text and sender, plus optional slots for a snapshot chunk, collection, comment, tag
 * or snapshot acknowledgement. Snapshot bytes travel as SnapshotPacket chunks numbered by
 * sequence, and SnapshotPacketAck names a range of missing sequence numbers for one snapshot ID.
 */
package com.gallelix.snapnshare;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.EndPoint;

import java.util.Arrays;

public class Network {
	public static final int port = 54555;
	
	//kryo network
    public static void register (EndPoint endPoint) {
            // Two endpoints that talk to each other must register this same list in this same
            // order, because Kryo assigns class IDs by registration order and a mismatch breaks
            // deserialization.
            Kryo kryo = endPoint.getKryo();
            kryo.register(RegisterUser.class);
            kryo.register(UpdateUsers.class);
            kryo.register(ChatMessage.class);
            kryo.register(ChatUser.class);
            // The array type is registered as its own class because UpdateUsers sends ChatUser[]
            // rather than single users.
            kryo.register(ChatUser[].class);
            kryo.register(SnapshotPacket.class);
            kryo.register(CollectionPacket.class);
            kryo.register(CommentPacket.class);
            kryo.register(TagPacket.class);
            kryo.register(SnapshotPacketAck.class);
            // byte[] covers SnapshotPacket.packetByteArray, and the boxed Byte[] form is
            // registered as a separate class.
            kryo.register(byte[].class);
            kryo.register(Byte[].class);
    }
    
    public static class ChatMessage {
        /**
         * The type defaults to the chat-message constant. Text and user default to empty values,
         * so toString works on a fresh instance, while the five packet slots start null.
         */
        public int type = ChatClientService.MSG_SET_CHAT_MSG;
        public String text = "";
        public ChatUser user = new ChatUser();
        public SnapshotPacket snapshotPacket;
        public CollectionPacket collectionPacket;
        public CommentPacket commentPacket;
        public TagPacket tagPacket;
        public SnapshotPacketAck snapshotPacketAck;
        

        /**
         * Kryo builds instances through this no-arg constructor when deserializing, so each
         * message class keeps one.
         */
        public ChatMessage() {
        }
        
        @Override
        public String toString(){
            return "("+this.type+") "+user.toString()+":"+text;
        }
    }
    
    public static class UpdateUsers {
        public ChatUser[] users = null;

        public UpdateUsers() {
        }
        
		@Override
		public String toString() {
			// Prints "UpdateUsers []" when users is null.
			return "UpdateUsers ["
					+ (users != null ? "users=" + Arrays.toString(users) : "")
					+ "]";
		}
    }
    
    public static class RegisterUser {
        public ChatUser user;
        
        public RegisterUser() {
        }
        
        @Override
        public String toString(){
            return this.user.ip+":"+this.user.name;
        }
    }
    
    public static class ChatUser {
        public String ip = "";
        public String name = "";
        
        public ChatUser() {
        }

		@Override
		public String toString() {
			// Null fields are left out rather than printed as "null", so a user with only a name
			// prints "ChatUser [name=bob]".
			return "ChatUser ["
					+ (ip != null ? "ip=" + ip + ", " : "")
					+ (name != null ? "name=" + name : "") + "]";
		}
    }

    public static class SnapshotPacket {
    	public String snapshotID;
    	/**
    	 * The default is the two-byte array {0, 1}, and totalByteArrayLength starts at 0,
    	 * independent of that array.
    	 */
    	public byte[] packetByteArray = {Byte.parseByte("0"),Byte.parseByte("1")};
    	public int totalByteArrayLength=0;
    	/**
    	 * -1 marks a sequence number that has not been set yet.
    	 */
    	public int packetSequence = -1;
    	public int lastSequence = -1; //at start the last sequence will be unknown
		public long timestamp = 0;
		/**
		 * Stays null until set, and toString then omits it.
		 */
		public String packetDestIp=null;

		public SnapshotPacket() {
		
		}

		@Override
		public String toString() {
			return "SnapshotPacket ["
					+ (snapshotID != null ? "snapshotID=" + snapshotID + ", " : "")
					+ "packetSequence=" + packetSequence + ", lastSequence="
					+ lastSequence + ", totalByteArrayLength="
					+ totalByteArrayLength + ", "
					+ (packetDestIp != null ? "packetDestIp=" + packetDestIp + ", " : "")
					+ "timestamp=" + timestamp + "]";
		}

    	
    }
    
    public static class CollectionPacket {
    	public String id="";
    	public String name="";
		public long timestamp=0;

		public CollectionPacket() {
		
		}

		@Override
		public String toString() {
			return "CollectionPacket [id=" + id + ", name=" + name
					+ ", timestamp=" + timestamp + "]";
		}

    	
    }
    
    public static class CommentPacket {
    	public String snapshotID="";
    	public String comment="";
    	public long timestamp=0;

		public CommentPacket() {
		
		}

		@Override
		public String toString() {
			return "CommentPacket [snapshotID=" + snapshotID + ", comment="
					+ comment + ", timestamp=" + timestamp + "]";
		}

    	
    }
    
    public static class TagPacket {
    	public String snapshotID="";
    	public String tagname="";
    	public long timestamp=0;

		public TagPacket() {
		
		}

		@Override
		public String toString() {
			return "TagPacket [snapshotID=" + snapshotID + ", tagname="
					+ tagname + ", timestamp=" + timestamp + "]";
		}

    	
    }
    
    public static class SnapshotPacketAck {
    	public String ackPacketDestIp="";
    	public String snapshotID="";
    	/**
    	 * The start and end of the reported missing range both default to 0.
    	 */
    	public int startOfMissingSeqNum=0;
    	public int endOfMissingSeqNum=0;

		public SnapshotPacketAck() {
		
		}

		@Override
		public String toString() {
			return "SnapshotPacketAck ["
					+ (ackPacketDestIp != null ? "ackPacketDestIp="
							+ ackPacketDestIp + ", " : "") + "endOfMissingSeqNum="
					+ endOfMissingSeqNum + ", "
					+ (snapshotID != null ? "snapshotID=" + snapshotID + ", " : "")
					+ "startOfMissingSeqNum=" + startOfMissingSeqNum + "]";
		}

    	
    }
}
