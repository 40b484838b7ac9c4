/*
 * Stand-in for the app's Parse cloud code: the one cloud function the app calls, checkUsage,
 * written from its caller (com.welnetia.sdk.cloud.MyDevice.checkDevice). It runs inside the real
 * parse-server started by ../start.sh on loopback and answers from the rows the app itself saved
 * there: a fresh database answers every count 0, and holds no plan rows or fields, so the app
 * reads the free plan.
 *
 * The caller sends any of: owner (objectId of the signed-in user), email, ANDROID_ID, macAddress.
 * It reads back four counts and treats a missing one as 0:
 *   totalOwner          deviceConfig rows of this owner (AsyncTaskLogin)
 *   totalOwnerAndroidId deviceConfig rows of this owner on this ANDROID_ID (AsyncTaskLogin)
 *   totalAndroidId      accounts (_User) registered with this ANDROID_ID (AsyncTaskLogin, AsyncTaskRegister)
 *   totalAnonymous      userAnonymous rows saved with this ANDROID_ID (AsyncTaskCheckDeviceUsage)
 * A count is only answered when the params it needs were sent.
 */

// A class or column the app has not written yet holds no rows (PostgreSQL would report it missing).
async function count(className, where) {
  const schema = await new Parse.Schema(className).get({ useMasterKey: true }).catch(e => {
    if (e.code === Parse.Error.INVALID_CLASS_NAME) {
      return null;
    }
    throw e;
  });
  const keys = Object.keys(where);
  if (!schema || keys.some(key => !schema.fields[key])) {
    return 0;
  }
  const query = new Parse.Query(className);
  keys.forEach(key => query.equalTo(key, where[key]));
  return query.count({ useMasterKey: true });
}

Parse.Cloud.define('checkUsage', async request => {
  const params = request.params || {};
  const owner = params.owner;
  const androidId = params.ANDROID_ID;
  const result = {};

  if (owner) {
    result.totalOwner = await count('deviceConfig', { owner: owner });
  }
  if (androidId) {
    result.totalAndroidId = await count('_User', { ANDROID_ID: androidId });
    result.totalAnonymous = await count('userAnonymous', { ANDROID_ID: androidId });
  }
  if (owner && androidId) {
    result.totalOwnerAndroidId = await count('deviceConfig', { owner: owner, ANDROID_ID: androidId });
  }
  return result;
});

// The app creates its own devicePlan row (MyPlan.createDevicePlan) with planType 0 and reads the
// expiry back from it (the mails it sends print it). The free plan has no paid time: it expires
// the moment it is made, so every feature answers its free value.
Parse.Cloud.beforeSave('devicePlan', request => {
  if (!request.original && !request.object.get('planExpiry')) {
    request.object.set('planExpiry', new Date());
  }
});
