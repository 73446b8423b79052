package eldevan.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.Partition;
import eldevan.Permission;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Result;

/**
 * This is a connector that is used to help test the MemoryConnector.  The
 * MemoryConnector is kept simple, and the extension/fringe cases needed to
 * test some advanced features of the object mgmt classes are implemented
 * in this class instead.
*/

public class TestConnector extends MemoryConnector  {

   public final static String ATTR_SIMULATE_ERRORS       = "simulateErrors";
   public final static String ATTR_OBJECT_IDENTIFIER = "objectIdentifier";

   public TestConnector() {
      super();
   }
   
   @Override
   public void provision( Plan plan ) throws ConnectorException {
      // With the flag set, the plan is never passed to super, so no request changes the stored
      // objects.
      if (this.config.getBoolean( ATTR_SIMULATE_ERRORS ))
         simulateErrors( plan );
      else 
         super.provision( plan );
   } 

   public Map doHealthCheck(Map<String, Object> options)
         throws ConnectorException, UnsupportedOperationException {
	  // Throws when errors are simulated; otherwise a null map is returned.
	  if (this.config.getBoolean( ATTR_SIMULATE_ERRORS )){
		  throw new ConnectorException("simulated errors is enabled");
	  }
      return null;
   }

     
   @Override
   public eldevan.Result create(String nativeIdentifier,
           List<Item> items) {

      // let super do the work first so that it can sort out the
      // create vs update issues.
      Result res = super.create( nativeIdentifier, items );
      
      // Add the items (and permissions, if requested) directly to the
      // underlying Map of the created object.
      if ( res != null ) { 
      	// Runs after super so these values overwrite whatever super stored for the same names.
      	Map object = res.getObject();
      	if ( items != null ) {
      		for (Item item : items ) {
   	       	// if we get a permission object then add the permission list.
   	          if ( "addPermissions".equals( item.getName() ) ) {
   	        	 // An "addPermissions" item is not stored under its own name; it stores the fixed
   	        	 // list under "*permissions*" instead.
   	        	 object.put( "*permissions*", getPermissions() );
   	          } else {
   	        	 object.put( item.getName(), item.getValue() );
   	          }
   			}
      	}
      } 
      
      return res;
   }
   
   /**
    * Builds a new two-entry list on every call, so objects never share one list.
    */
   private List<Permission> getPermissions() {
      List<Permission> perms = new ArrayList<Permission>();
      
      Permission perm = new Permission();
      perm.setRights( "read, write" );
      perm.setTarget( "UnittestTarget" );
      
      Permission perm2 = new Permission();
      perm2.setRights( "read" );
      perm2.setTarget( "UnittestTarget2" );

      perms.add( perm );
      perms.add( perm2 );
      
      return perms;
      
   }
   
   private void simulateErrors( Plan plan ) {

      List<Request> reqs = plan.getRequests();
      if ( reqs != null ) {
         for ( Request req : reqs ) {
            List<Item> items = req.getItems();
            for ( Item item : items ) {
               Result res = new Result();
               res.setStatus( Result.Status.Failed ); 
               res.add( "Something wicked this way comes!" );
               req.setResult( res );
            }
         }
      }

   }

   /**
    * Ignores suggestedPartitionCount and filter, and makes one partition of size 1 for every
    * stored object. The identifier is taken from "username", or from "name" when the object type
    * is "group". With three stored accounts, three partitions come back.
    */
   public List<Partition> getIteratorPartitions(int suggestedPartitionCount, 
           Filter filter, Map<String,Object> ops) throws ConnectorException { 
	   List<Partition> partitions = new ArrayList<Partition>();
	  
		/* Use the iterator to return the partitions */
        String objectType = this.getObjectType();	  
		String objectIdAttribute = "username";
		if ( "group".equals( objectType ) ) {
			objectIdAttribute = "name";
		}
		// A null filter walks every stored object.
		Iterator objects = iterate( (Filter) null );
		if ( objects != null ) {
			while ( objects.hasNext() ) {
				Map account = (Map) objects.next();
				if ( account != null ) {
					String userName = (String) account.get( objectIdAttribute );
					Partition partition = new Partition();
			        partition.setSize( 1 );
			        partition.setName("Partition for user '" + userName + "'");
			        // iterate(Partition) reads the identifier back from this attribute. An object
			        // without the identifier attribute yields a null value here, and iterating
			        // that partition then throws.
			        partition.setAttribute( ATTR_OBJECT_IDENTIFIER, userName );
			        partition.setObjectType( objectType );
			        partitions.add( partition );
				}
			}
		}
        
        return partitions;

   }
   
   /**
    * Yields exactly one object, the one named by the partition's identifier. It throws on a null
    * partition, a missing identifier, or an identifier that read() cannot find.
    */
   public Iterator<Map<String,Object>> iterate(Partition partition) throws ConnectorException {
	   
	   Iterator iter = null;
	   
	   // Cannot handle null partitions
	   if ( partition != null ) {
		   String objectId = (String) partition.getAttribute( ATTR_OBJECT_IDENTIFIER );
		   if ( objectId == null ) {
			   throw new ConnectorException( "Unable to determine the partition's object identifier. Partition JSON: " + partition.toJson() );
		   }
		   
		   List<Map<String, Object>> manualList = new ArrayList<Map<String, Object>>();
		   
		   // Look up object
           Map object = read( objectId );
           if ( object != null ) {
        	   // Make a shallow copy and add
        	   Map objectShallowCopy = new HashMap( object );
        	   manualList.add( objectShallowCopy );
           }
   
           // Couldn't find object matching identifier
           if ( manualList.size() == 0 ) {
        	   throw new ConnectorException( "Object requested for partition was not found. Looking for object with identifier == '" + objectId + "'" );
           }
           
           // Found it! Grab and return iterator
           iter = manualList.iterator();
           
	   } else {
		   throw new ConnectorException( "Iterate with parition was called with a null partition." );
	   }

       return iter;
   }  


}
