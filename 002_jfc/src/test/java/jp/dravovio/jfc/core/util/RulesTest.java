/*
 * Exercises ClassUtils type resolution and the LockUtils and PageLockUtils lock rules through
 * assertions. The small nested classes give the generic resolvers superclass chains to walk, with
 * reordered type variables, a bounded variable and a parameterized argument. The lock test runs
 * one long sequence in which two callers with the same remote address but different session ids
 * compete for the same named locks. Lock state carries over from step to step, so the steps must
 * stay in order, and the opening releaseAll clears any locks a may still hold.
 */
package jp.dravovio.jfc.core.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.util.List;

import jp.dravovio.jfc.ActionParameter;
import jp.dravovio.jfc.LockObject;
import jp.dravovio.jfc.core.group.By;
import jp.dravovio.jfc.dao.CriteriaConverter;
import jp.dravovio.jfc.dao.DaoHelper;
import jp.dravovio.jfc.dao.JFCHibernateDao;
import jp.dravovio.jfc.meta.ContainerMeta;
import jp.dravovio.jfc.meta.ContainerPropertyMeta;
import jp.dravovio.jfc.model.ContainerBase;
import jp.dravovio.jfc.model.juser.Juser;
import jp.dravovio.jfc.service.JFCAbstractEntityService;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The rules the library jobs rest on: generic type resolution, lock ownership, CSV records.
 */
class RulesTest {

	/**
	 * Container whose copy constructor copies only the name and appends a prime mark, so a copy
	 * can be told apart from its source. The List<Long> and int fields give the property meta a
	 * generic element type and a primitive to resolve.
	 */
	public static class Item extends ContainerBase<Item> {
		String name;
		List<Long> codes;
		int count;

		public Item() {
		}

		public Item(Item o) {
			name = o.name + "'";
		}
	}

	static class ItemDao extends JFCHibernateDao<Item, Integer> {
	}

	/**
	 * Declares its type variables in the reverse order of the superclass, so resolving the entity
	 * class must follow Y rather than take the first argument. ItemService then binds Y to Item.
	 */
	static abstract class BaseService<X, Y> extends JFCAbstractEntityService<Y, X> {
	}

	static class ItemService extends BaseService<String, Item> {
	}

	static class StringConv extends CriteriaConverter<String> {
	}

	/**
	 * Passes its own bounded variable up as the condition type, so resolving ItemConv must go
	 * through Conv to reach StringConv.
	 */
	static class Conv<T extends CriteriaConverter<String>> extends CriteriaConverter<T> {
	}

	static class ItemConv extends Conv<StringConv> {
	}

	static class ListConv extends CriteriaConverter<List<String>> {
	}

	@Test
	void genericTypesResolveThroughTheSuperclassChain() {
		assertEquals(Item.class, ClassUtils.getDaoEntityClass(ItemDao.class));
		assertEquals(Item.class, ClassUtils.getServiceEntityClass(ItemService.class));
		assertEquals(StringConv.class, ClassUtils.getCriteriaConverterConditionClass(ItemConv.class));
		// A parameterized argument resolves to its raw class, List here.
		assertEquals(List.class, ClassUtils.getCriteriaConverterConditionClass(ListConv.class));
		// For the variable name "X" the test expects null rather than an exception.
		assertNull(ClassUtils.getGenericType(ItemDao.class, JFCHibernateDao.class, "X"));
	}

	@Test
	void metaTypesAndCopies() {
		By by = By.userid();
		assertEquals(String.class, ClassUtils.getTypeClass(by.useridMeta()));
		assertEquals(Integer.class, ClassUtils.getTypeClass(by.jgroupidMeta()));
		ContainerMeta<Item> item = new ContainerMeta<Item>(Item.class);
		// For a List<Long> property the element type comes back, and the int count field comes
		// back boxed as Integer.
		assertEquals(Long.class, ClassUtils.getTypeClass(new ContainerPropertyMeta<Long>("codes", item)));
		assertEquals(Integer.class, ClassUtils.getTypeClass(new ContainerPropertyMeta<Integer>("count", item)));
		assertEquals(Item.class, ClassUtils.getTypeClass(item));
		Item a = new Item();
		a.name = "a";
		Item[] copies = new CloneConverter<Item>(Item.class).convert(new Item[] { a });
		// The value "a'" shows that CloneConverter built the element through Item's copy
		// constructor, and assertNotSame shows the result is a new object.
		assertEquals("a'", copies[0].name);
		assertNotSame(a, copies[0]);
		// The test expects IllegalArgumentException when newInstanceByCopyConstructor is given a
		// Juser.
		assertThrows(IllegalArgumentException.class, () -> ClassUtils.newInstanceByCopyConstructor(new Juser()));
		// A nested array type is named with a dot before the nested class and a trailing [], not
		// in the JVM's binary form.
		assertEquals("java.util.Map.Entry[]", ClassUtils.getProperReturnType(java.util.Map.Entry[].class));
	}

	/**
	 * Builds a caller from a mock request that has only a remote address and a session with the
	 * given id. Callers a and b share an address and differ only in session id, so ownership in
	 * this test depends on the session.
	 */
	static ActionParameter user(String ip, String session) {
		ActionParameter p = new ActionParameter();
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr(ip);
		request.setSession(new org.springframework.mock.web.MockHttpSession(null, session));
		p.request = request;
		return p;
	}

	@Test
	void locksBelongToTheirOwner() {
		ActionParameter a = user("10.0.0.1", "s1");
		ActionParameter b = user("10.0.0.1", "s2");
		LockUtils.releaseAll(a);
		LockUtils.lock("order", "1", a);
		// Locking again as the same owner is accepted, and isLocked called by the owner does not
		// throw.
		LockUtils.lock("order", "1", a);
		LockUtils.isLocked("order", "1", a);
		// While a holds the lock, both lock and isLocked throw IllegalStateException for b.
		assertThrows(IllegalStateException.class, () -> LockUtils.lock("order", "1", b));
		assertThrows(IllegalStateException.class, () -> LockUtils.isLocked("order", "1", b));
		// The functional form checks a lock looked up by name and id. Order 2 is not held, so the
		// check passes for b.
		LockUtils.isLocked(m -> m.getLockObject("order", "2"), b);
		// b cannot release a's lock; a can
		LockUtils.release("order", "1", b);
		assertThrows(IllegalStateException.class, () -> LockUtils.isLocked("order", "1", b));
		LockObject own = new LockObject("order", "1", "10.0.0.1", "s1");
		// releaseSelfLock frees only a lock that matches the caller. It returns true once and
		// false after that, when nothing is left to free; after that b finds the lock free.
		assertFalse(LockUtils.releaseSelfLock(own, b));
		assertTrue(LockUtils.releaseSelfLock(own, a));
		assertFalse(LockUtils.releaseSelfLock(own, a));
		LockUtils.isLocked("order", "1", b);

		// isReleaseSelfLock frees the caller's other locks of the same name
		LockUtils.lock("order", "1", a);
		// The extra true argument makes a's order 2 lock free a's order 1 lock, so b can then take
		// order 1. That leaves one entry in a's lock set in appMap.
		LockUtils.lock("order", "2", true, a);
		LockUtils.lock("order", "1", b);
		assertEquals(1, ((java.util.Set<?>) a.appMap.get(LockUtils.LOCKOBJECT_CONTAINER_APPMAP_KEY)).size());

		// A model lock covers the whole name, so isLocked on order alone throws for b until a
		// releases it.
		LockUtils.modelLock("order", a);
		assertThrows(IllegalStateException.class, () -> LockUtils.isLocked("order", b));
		LockUtils.releaseModelLock("order", a);
		LockUtils.isLocked("order", b);

		// the entity overloads lock the model id with the helper's key
		Juser juser = new Juser();
		// The helper supplies key 7 and caller a, so the lock on the Juser is checked below under
		// the name juser and id 7.
		DaoHelper<Juser, Integer> helper = new DaoHelper<Juser, Integer>() {
			public Integer getPrimaryKey(Juser entity) {
				return 7;
			}

			public ActionParameter getActionParameter() {
				return a;
			}
		};
		LockUtils.lock(juser, helper);
		assertThrows(IllegalStateException.class, () -> LockUtils.isLocked("juser", "7", b));
		LockUtils.release(juser, helper);
		LockUtils.isLocked("juser", "7", b);

		// PageLockUtils takes its container key from the request; releaseAll frees everyone's locks
		((MockHttpServletRequest) b.request).setAttribute(PageLockUtils.LOCKOBJECT_CONTAINER_APPMAP_KEY_REQUESTNAME, "mine");
		PageLockUtils.lock("x", "1", b);
		assertTrue(b.appMap.containsKey("mine"));
		PageLockUtils.releaseAll(a);
		LockUtils.lock("x", "1", a);
		LockUtils.lock("order", "2", a);
	}
}
