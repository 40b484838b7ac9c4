package com.welnetia.member.sdk.dao;

import android.database.sqlite.SQLiteDatabase;

import com.welnetia.member.sdk.dao.entity.CreditManagement;
import com.welnetia.member.sdk.dao.entity.Membership;
import com.welnetia.member.sdk.dao.entity.MembershipManagement;
import com.welnetia.member.sdk.dao.entity.OrderManagement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO per entity, all on the same database and sharing the identity scope type given by
 * DaoMaster.newSession.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig membershipDaoConfig;
    private final DaoConfig membershipManagementDaoConfig;
    private final DaoConfig orderManagementDaoConfig;
    private final DaoConfig creditManagementDaoConfig;

    private final MembershipDao membershipDao;
    private final MembershipManagementDao membershipManagementDao;
    private final OrderManagementDao orderManagementDao;
    private final CreditManagementDao creditManagementDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        membershipDaoConfig = daoConfigMap.get(MembershipDao.class).clone();
        membershipDaoConfig.initIdentityScope(type);

        membershipManagementDaoConfig = daoConfigMap.get(MembershipManagementDao.class).clone();
        membershipManagementDaoConfig.initIdentityScope(type);

        orderManagementDaoConfig = daoConfigMap.get(OrderManagementDao.class).clone();
        orderManagementDaoConfig.initIdentityScope(type);

        creditManagementDaoConfig = daoConfigMap.get(CreditManagementDao.class).clone();
        creditManagementDaoConfig.initIdentityScope(type);

        membershipDao = new MembershipDao(membershipDaoConfig, this);
        membershipManagementDao = new MembershipManagementDao(membershipManagementDaoConfig, this);
        orderManagementDao = new OrderManagementDao(orderManagementDaoConfig, this);
        creditManagementDao = new CreditManagementDao(creditManagementDaoConfig, this);

        registerDao(Membership.class, membershipDao);
        registerDao(MembershipManagement.class, membershipManagementDao);
        registerDao(OrderManagement.class, orderManagementDao);
        registerDao(CreditManagement.class, creditManagementDao);
    }

    public void clear() {
        membershipDaoConfig.getIdentityScope().clear();
        membershipManagementDaoConfig.getIdentityScope().clear();
        orderManagementDaoConfig.getIdentityScope().clear();
        creditManagementDaoConfig.getIdentityScope().clear();
    }

    public MembershipDao getMembershipDao() {
        return membershipDao;
    }

    public MembershipManagementDao getMembershipManagementDao() {
        return membershipManagementDao;
    }

    public OrderManagementDao getOrderManagementDao() {
        return orderManagementDao;
    }

    public CreditManagementDao getCreditManagementDao() {
        return creditManagementDao;
    }
}
